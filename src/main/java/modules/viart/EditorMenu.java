/*
 * Drives a three-level list browser over an MviDocument. Level 1 lists the groups from
 * project.layerEnumeration(), level 2 lists one group's child elements, keyframes and effects as
 * three consecutive sections, and level 3 lists one child element's keyframes. refresh rebuilds
 * the list for the stored level; commandAction handles open, back, new, properties, delete, view
 * and reordering; and onListEvent adjusts commands as the selection moves and applies moves while
 * reordering. The handlers share level, mode, the opened group and element, and one remembered
 * name per level that is used to select the same row again after a rebuild. setProject must run
 * before level 1 is listed, because that level reads project.
 */
package modules.viart;

import app.svg.Element;
import app.svg.Effect;
import app.svg.Group;
import app.svg.Keyframe;
import app.svg.MviDocument;
import app.svg.PathPoint;
import app.ui.ItemListener;
import app.ui.ListScreen;

import app.compat.Strings;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class EditorMenu implements ItemListener, CommandListener
{
    /**
     * The list screen that every row and command is written to; refresh registers this menu as its
     * command listener and its item listener.
     */
    private ListScreen display;
    /**
     * 1 = group list, 2 = one group's contents, 3 = one element's keyframes. refresh falls back to
     * a lower level when the object for the stored level is null.
     */
    private int level;
    /**
     * 0 = browsing, 1 = waiting for the type of a new item after the file menu was shown, 2 =
     * reordering; refresh always resets it to 0.
     */
    private int mode;
    /**
     * Row index of the item held during reordering; after each move it follows the selection, so
     * the same item keeps moving.
     */
    private int moveIndex;
    /**
     * True between View (pick up) and Toggle (put down) in mode 2; onListEvent moves rows only
     * while this is set.
     */
    private boolean moving;
    /**
     * At level 2, the row count after the children section, so rows [0, folderEnd) are children,
     * [folderEnd, pageEnd) keyframes and [pageEnd, count) effects. Example: 2 children, 3
     * keyframes and 1 effect give folderEnd 2 and pageEnd 5, so row 4 is the third keyframe and
     * row 5 the effect. Mode 1 overwrites both with the bounds of the type list.
     */
    private int folderEnd;
    private int pageEnd;

    /**
     * Document being browsed; level 1 lists it and level-1 new, delete and view change it.
     */
    private MviDocument project;
    /**
     * Group opened at level 2; while it is null, refresh cannot show level 2 and drops to level 1.
     */
    private Group currentBook;
    /**
     * Child element opened at level 3; while it is null, refresh drops from level 3 to level 2.
     */
    private Element currentChapter;

    /**
     * Name of the row to select again when each level is rebuilt; it is set on open, properties,
     * new and when reordering ends.
     */
    private String projectName;
    private String chapterName;
    private String sectionName;

    /**
     * Built once in the constructor. Each rebuild calls display.updateCommands and then adds only
     * the commands that apply to that level and to whether the list has rows.
     */
    private Command toggleCommand,
        openCommand, viewCommand, propertiesCommand, newCommand, deleteCommand,
        reorderCommand, backCommand, closeCommand;


    /**
     * Creates the nine commands with labels from Strings; the third constructor argument orders
     * them from 1 to 8 within the screen's command menu.
     */
    public EditorMenu(ListScreen display)
    {
        this.display = display;

        toggleCommand = new Command(Strings.getString(this, 7), Command.OK, 1);
        openCommand = new Command(Strings.getString(this, 6), Command.ITEM, 1);
        viewCommand = new Command(Strings.getString(this, 16), Command.OK, 2);
        newCommand = new Command(Strings.getString(this, 18), Command.OK, 3);
        propertiesCommand = new Command(Strings.getString(this, 17), Command.OK, 4);
        deleteCommand = new Command(Strings.getString(this, 19), Command.OK, 5);
        reorderCommand = new Command(Strings.getString(this, 66), Command.OK, 6);
        backCommand = new Command(Strings.getString(this, 8), Command.BACK, 7);
        closeCommand = new Command(Strings.getString(this, 9), Command.CANCEL, 8);
    }


    /**
     * Must be called before refresh lists level 1 or before any level-1 command runs, since both
     * read project directly.
     */
    public final void setProject(MviDocument project)
    {
        this.project = project;
    }


    /**
     * Passing 0 keeps the stored level; any other value replaces it. The null checks run in order,
     * so refresh(3) with no element and no group ends at level 1. Any level other than 2 or 3 is
     * rebuilt as level 1 and stored as 1. The method ends by registering the listeners and setting
     * mode 0, which is also how reordering ends.
     */
    public final void refresh(int level)
    {
        if (level != 0) this.level = level;
        display.setTitle(Strings.getString(this, 12));
        display.clearItems();

        if ((this.level == 3) && (currentChapter == null))
        {
            this.level = 2;
        }

        if ((this.level == 2) && (currentBook == null))
        {
            this.level = 1;
        }

        if (this.level == 2)
        {
            display.setSubtitle(currentBook.getName(), false);
            display.clearItems();

            for (Enumeration e = currentBook.childElements();
                e.hasMoreElements();)
            {
                display.appendItem(((Element)e.nextElement()).getName());
            }

            // Children end here; the keyframe rows follow.
            folderEnd = display.getItemCount();

            for (Enumeration e = currentBook.keyframes();
                e.hasMoreElements();)
            {
                display.appendItem(((Keyframe)e.nextElement()).getName());
            }

            // Keyframes end here; effect rows fill the rest of the list.
            pageEnd = display.getItemCount();

            for (Enumeration e = currentBook.attributeElements();
                e.hasMoreElements();)
            {
                display.appendItem(((Effect)e.nextElement()).getName());
            }

            // Selects the child, keyframe or effect last opened, edited or created in this group.
            display.selectItemText(chapterName);
            display.updateCommands();
            display.addCommand(newCommand);
            display.addCommand(backCommand);

            // Open and View apply only to child rows, so they are offered only while the selection
            // is inside the first folderEnd rows; onListEvent updates this as the selection moves.
            if (display.getItemCount() > 0)
            {
                if (display.getSelectedIndex() < folderEnd)
                {
                    display.addCommand(openCommand);
                    display.addCommand(viewCommand);
                }

                display.addCommand(propertiesCommand);
                display.addCommand(deleteCommand);
                display.addCommand(reorderCommand);
            }
        }
        else if (this.level == 3)
        {
            display.setSubtitle(currentChapter.getName(), false);
            display.clearItems();

            for (Enumeration e = currentChapter.keyframes();
                e.hasMoreElements();)
            {
                display.appendItem(((Keyframe)e.nextElement()).getName());
            }

            display.selectItemText(sectionName);
            display.updateCommands();
            display.addCommand(newCommand);
            display.addCommand(backCommand);

            if (display.getItemCount() > 0)
            {
                display.addCommand(propertiesCommand);
                display.addCommand(deleteCommand);
                display.addCommand(reorderCommand);
            }
        }
        else
        {
            // Level 1, also reached when level is 1, 0 or any value other than 2 or 3.
            display.setSubtitle(Strings.getString(this, 20), false);

            for (Enumeration e = project.layerEnumeration();
                e.hasMoreElements();)
            {
                display.appendItem(((Group)e.nextElement()).getName());
            }

            display.selectItemText(projectName);
            display.updateCommands();
            display.addCommand(newCommand);
            display.addCommand(backCommand);

            if (display.getItemCount() > 0)
            {
                display.addCommand(openCommand);
                display.addCommand(viewCommand);
                display.addCommand(propertiesCommand);
                display.addCommand(deleteCommand);
                display.addCommand(reorderCommand);
            }

            // Stores 1 so an out-of-range level does not persist.
            this.level = 1;
        }

        // Registered on every rebuild so this menu takes over the screen's events.
        display.setCommandListener(this);
        display.setListener(this);
        mode = 0;
    }


    /**
     * Command handling depends on the mode; each handler rebuilds the command set itself.
     */
    public final void commandAction(Command c, Displayable s)
    {
        // Browsing: each branch changes the list, the level or the screen, and returns once
        // handled.
        if (mode == 0)
        {
            if (c == openCommand)
            {
                if (level == 1)
                {
                    // The group is found by the text of the selected row, so the lookup depends on
                    // the displayed name. The level-2 list is then built as in refresh, but no
                    // remembered row is selected.
                    currentBook =
                            project.findLayer(display.getItem(
                            display.getSelectedIndex()));
                    // Stored as projectName, the row selected again when level 1 is rebuilt.
                    projectName = currentBook.getName();

                    display.setSubtitle(projectName, false);
                    display.clearItems();

                    for (Enumeration e = currentBook.childElements();
                        e.hasMoreElements();)
                    {
                        display.appendItem(((Element)e.nextElement()).getName());
                    }

                    folderEnd = display.getItemCount();

                    for (Enumeration e = currentBook.keyframes();
                        e.hasMoreElements();)
                    {
                        display.appendItem(
                                ((Keyframe)e.nextElement()).getName());
                    }

                    pageEnd = display.getItemCount();

                    for (Enumeration e = currentBook.attributeElements();
                        e.hasMoreElements();)
                    {
                        display.appendItem(((Effect)e.nextElement()).getName());
                    }

                    display.updateCommands();
                    display.addCommand(newCommand);
                    display.addCommand(backCommand);

                    if (display.getItemCount() > 0)
                    {
                        if (display.getSelectedIndex() < folderEnd)
                        {
                            display.addCommand(openCommand);
                            display.addCommand(viewCommand);
                        }

                        display.addCommand(propertiesCommand);
                        display.addCommand(deleteCommand);
                        display.addCommand(reorderCommand);
                    }

                    level = 2;
                    return;
                }
                else if (level == 2)
                {
                    // Reachable only while the selection is in the children section, because only
                    // then are Open and View offered; the child is looked up by its row text.
                    currentChapter =
                            currentBook.findChild(display.getItem(
                            display.getSelectedIndex()));
                    chapterName = currentChapter.getName();

                    display.setSubtitle(chapterName, false);
                    display.clearItems();

                    for (Enumeration e = currentChapter.keyframes();
                        e.hasMoreElements();)
                    {
                        display.appendItem(
                                ((Keyframe)e.nextElement()).getName());
                    }

                    display.updateCommands();
                    display.addCommand(newCommand);
                    display.addCommand(backCommand);

                    if (display.getItemCount() > 0)
                    {
                        display.addCommand(propertiesCommand);
                        display.addCommand(deleteCommand);
                        display.addCommand(reorderCommand);
                    }

                    level = 3;
                    return;
                }
            }
            else if (c == backCommand)
            {
                if (level == 3)
                {
                    // Builds the same level-2 list refresh would build; currentChapter is left
                    // set.
                    display.setSubtitle(currentBook.getName(), false);
                    display.clearItems();

                    for (Enumeration e = currentBook.childElements();
                        e.hasMoreElements();)
                    {
                        display.appendItem(((Element)e.nextElement()).getName());
                    }

                    folderEnd = display.getItemCount();

                    for (Enumeration e = currentBook.keyframes();
                        e.hasMoreElements();)
                    {
                        display.appendItem(((Keyframe)e.nextElement()).getName());
                    }

                    pageEnd = display.getItemCount();

                    for (Enumeration e = currentBook.attributeElements();
                        e.hasMoreElements();)
                    {
                        display.appendItem(((Effect)e.nextElement()).getName());
                    }

                    // The row named chapterName is selected again, as refresh does for level 2.
                    display.selectItemText(chapterName);
                    display.updateCommands();
                    display.addCommand(newCommand);
                    display.addCommand(backCommand);

                    if (display.getItemCount() > 0)
                    {
                        if (display.getSelectedIndex() < folderEnd)
                        {
                            display.addCommand(openCommand);
                            display.addCommand(viewCommand);
                        }

                        display.addCommand(propertiesCommand);
                        display.addCommand(deleteCommand);
                        display.addCommand(reorderCommand);
                    }

                    level = 2;
                    return;
                }
                else if (level == 2)
                {
                    // Returns to the group list and selects the group that was open.
                    display.setSubtitle(Strings.getString(this, 20), false);
                    display.clearItems();

                    for (Enumeration e = project.layerEnumeration();
                        e.hasMoreElements();)
                    {
                        display.appendItem(((Group)e.nextElement()).getName());
                    }

                    display.selectItemText(projectName);
                    display.updateCommands();
                    display.addCommand(newCommand);
                    display.addCommand(backCommand);

                    if (display.getItemCount() > 0)
                    {
                        display.addCommand(openCommand);
                        display.addCommand(viewCommand);
                        display.addCommand(propertiesCommand);
                        display.addCommand(deleteCommand);
                        display.addCommand(reorderCommand);
                    }

                    level = 1;
                    return;
                }
                else if (level == 1)
                {
                    // Back on the top level leaves this menu for the editor.
                    ViartMain.showEditor(false);
                    return;
                }
            }
            else if (c == closeCommand)
            {
                ViartMain.showEditor(false);
                return;
            }
            else if (c == newCommand)
            {
                if (level == 1)
                {
                    // Adds a fresh Group to the document, remembers its name so the row is
                    // selected when the list is rebuilt, and opens the style tool on it.
                    Group layer = new Group();
                    project.addLayer(layer);

                    projectName = layer.getName();
                    ViartMain.showStyleTool(layer);
                    return;
                }
                else if (level == 2)
                {
                    // Shows the type list through the file menu with different flags per level;
                    // mode 1 makes the next command that reaches this listener be read as the type
                    // choice.
                    ViartMain.showFileMenu(this, true, true, true, -1);
                    mode = 1;
                    return;
                }
                else if (level == 3)
                {
                    ViartMain.showFileMenu(this, false, true, false, -1);
                    mode = 1;
                    return;
                }
            }
            else if (c == propertiesCommand)
            {
                if (level == 1)
                {
                    Group layer = project.findLayer(display.getItem(
                        display.getSelectedIndex()));

                    projectName = layer.getName();
                    ViartMain.showStyleTool(layer);
                    return;
                }
                else if (level == 2)
                {
                    // The selected index picks the section. With folderEnd 2 and pageEnd 5, row 1
                    // opens the style tool for a child, row 3 the keyframe form and row 5 the
                    // effect form. The first two tests also check that the section is not empty.
                    int i = display.getSelectedIndex();

                    if (folderEnd > 0 && i < folderEnd)
                    {
                        Element element = currentBook.findChild(display.getItem(i));

                        chapterName = element.getName();
                        ViartMain.showStyleTool(element);
                    }
                    else if (pageEnd > folderEnd && i < pageEnd)
                    {
                        Keyframe keyframe = currentBook.findKeyframe(
                            display.getItem(i));

                        chapterName = keyframe.getName();
                        ViartMain.showKeyframeForm(keyframe, project);
                    }
                    else
                    {
                        Effect effect = currentBook.findAttribute(display.getItem(i));

                        chapterName = effect.getName();
                        ViartMain.showEffectForm(effect);
                    }
                }
                else if (level == 3)
                {
                    Keyframe keyframe = currentChapter.findKeyframe(
                        display.getItem(display.getSelectedIndex()));

                    sectionName = keyframe.getName();
                    ViartMain.showKeyframeForm(keyframe, project);
                    return;
                }
            }
            else if (c == deleteCommand)
            {
                if (level == 1)
                {
                    // Removes the group found by the row text, deletes its row and passes null to
                    // setDocumentLayer before offering commands for the shorter list.
                    project.removeLayer(project.findLayer(display.getItem(
                        display.getSelectedIndex())));

                    display.deleteItem(display.getSelectedIndex());
                    ViartMain.setDocumentLayer(null);
                    display.updateCommands();
                    display.addCommand(newCommand);
                    display.addCommand(backCommand);

                    if (display.getItemCount() > 0)
                    {
                        display.addCommand(openCommand);
                        display.addCommand(viewCommand);
                        display.addCommand(propertiesCommand);
                        display.addCommand(deleteCommand);
                        display.addCommand(reorderCommand);
                    }

                    return;
                }
                else if (level == 2)
                {
                    // Worked case with folderEnd 2 and pageEnd 5: deleting row 0 (a child) leaves
                    // folderEnd 1 and pageEnd 4; deleting row 3 (a keyframe) leaves pageEnd 4;
                    // deleting row 5 (an effect) changes neither. Removing a child also passes
                    // null to setDocumentStyle.
                    int i = display.getSelectedIndex();

                    if (folderEnd > 0 && i < folderEnd)
                    {
                        currentBook.removeChild(currentBook.findChild(
                                display.getItem(i)));
                        folderEnd--;
                        pageEnd--;
                        ViartMain.setDocumentStyle(null);
                    }
                    else if (pageEnd > folderEnd && i < pageEnd)
                    {
                        currentBook.removeKeyframe(currentBook.findKeyframe(
                                display.getItem(i)));
                        pageEnd--;
                    }
                    else
                    {
                        currentBook.removeAttribute(currentBook.findAttribute(
                            display.getItem(i)));
                    }

                    // folderEnd and pageEnd are shifted above to match the removed row, so the
                    // section bounds stay in step with the list.
                    display.deleteItem(i);
                    display.updateCommands();
                    display.addCommand(newCommand);
                    display.addCommand(backCommand);

                    if (display.getItemCount() > 0)
                    {
                        // Open and View depend on where the selection lands after the row is
                        // deleted.
                        if (display.getSelectedIndex() < folderEnd)
                        {
                            display.addCommand(openCommand);
                            display.addCommand(viewCommand);
                        }

                        display.addCommand(propertiesCommand);
                        display.addCommand(deleteCommand);
                        display.addCommand(reorderCommand);
                    }

                    return;
                }
                else if (level == 3)
                {
                    // Level 3 holds only keyframes, so no section check is needed.
                    currentChapter.removeKeyframe(currentChapter.findKeyframe(
                        display.getItem(display.getSelectedIndex())));
                    display.deleteItem(display.getSelectedIndex());
                    display.updateCommands();
                    display.addCommand(newCommand);
                    display.addCommand(backCommand);

                    if (display.getItemCount() > 0)
                    {
                        display.addCommand(propertiesCommand);
                        display.addCommand(deleteCommand);
                        display.addCommand(reorderCommand);
                    }

                    return;
                }
            }
            else if (c == viewCommand)
            {
                if (level == 1)
                {
                    // View passes the selected group to setDocumentLayer and switches to the
                    // editor.
                    ViartMain.setDocumentLayer(project.findLayer(display.getItem(
                        display.getSelectedIndex())));
                    ViartMain.showEditor(false);
                    return;
                }
                else if (level == 2)
                {
                    // Offered only for child rows, so the lookup is by the name of a child
                    // element.
                    ViartMain.setDocumentStyle(currentBook.findChild(display.getItem(
                        display.getSelectedIndex())));
                    ViartMain.showEditor(false);
                    return;
                }
            }
            else if (c == reorderCommand)
            {
                // Reorder mode offers View to pick an item up and Back to finish; the selection
                // then moves the item through onListEvent.
                display.updateCommands();
                display.addCommand(viewCommand);
                display.addCommand(backCommand);
                // Nothing is held until View is chosen, so selection moves do not yet reorder
                // anything.
                mode = 2;
                moving = false;
                return;
            }
        }
        else if (mode == 1) // after choosing the type of a new item
        {
            // Only an OK-type command counts as a choice; any other command type calls
            // ViartMain.showHistoryItem(0) instead, and mode is left as it is.
            if (c.getCommandType() == Command.OK)
            {
                int id = display.getSelectedIndex();
                // fixed layout of the type list: elements, then keyframes, then effects
                folderEnd = 32;
                pageEnd = 57;

                // At level 2, row 40 falls in [32, 57), so a keyframe is built with 40 - 32 = 8 as
                // its second argument; row 60 calls Effect.create(3). At level 3 the row index is
                // passed unchanged. folderEnd and pageEnd keep 32 and 57 until the level-2 list is
                // rebuilt.
                if (level == 2)
                {
                    if (id < folderEnd)
                    {
                        Element element = Element.create(id);
                        element.init();
                        currentBook.addChild(element);
                        chapterName = element.getName();
                        ViartMain.showStyleTool(element);
                    }
                    else if (id < pageEnd)
                    {
                        // The new keyframe gets a new PathPoint and project.currentFrame for both
                        // frame arguments, then is added with the flag false.
                        Keyframe keyframe = new Keyframe(new PathPoint(),
                            id - folderEnd, -1, project.currentFrame,
                            project.currentFrame, 0, 0, 0);
                        currentBook.addKeyframe(keyframe, false);
                        chapterName = keyframe.getName();
                        ViartMain.showKeyframeForm(keyframe, project);
                    }
                    else
                    {
                        Effect effect = Effect.create(
                            id - pageEnd);
                        currentBook.addAttribute(effect);
                        chapterName = effect.getName();
                        ViartMain.showEffectForm(effect);
                    }
                }
                else if (level == 3)
                {
                    Keyframe keyframe = new Keyframe(new PathPoint(), id, -1,
                        project.currentFrame, project.currentFrame, 0, 0, 0);
                    currentChapter.addKeyframe(keyframe, false);
                    sectionName = keyframe.getName();
                    ViartMain.showKeyframeForm(keyframe, project);
                }

                // A handled choice returns to browsing.
                mode = 0;
                return;
            }

            ViartMain.showHistoryItem(0);
        }
        else if (mode == 2) // while reordering items
        {
            if (c == viewCommand)
            {
                // Picks up the selected row; moves from here on are applied in onListEvent.
                moveIndex = display.getSelectedIndex();
                moving = true;
                display.removeCommand(viewCommand);
                display.addCommand(toggleCommand);

                return;
            }
            else if (c == toggleCommand)
            {
                // Drops the held row and offers View again, so another row can be picked up.
                moving = false;
                display.removeCommand(toggleCommand);
                display.addCommand(viewCommand);

                return;
            }

            // Any other command ends reordering. The selected name is kept for the level, so the
            // rebuilt list selects it again.
            if (level == 1)
            {
                projectName = display.getItem(display.getSelectedIndex());
            }
            else if (level == 2)
            {
                chapterName = display.getItem(display.getSelectedIndex());
            }
            else if (level == 3)
            {
                sectionName = display.getItem(display.getSelectedIndex());
            }

            // Rebuilds the list at the stored level, selects the remembered row and sets mode 0.
            refresh(0);
        }
    }


    /**
     * Called by the list screen on selection events. In browsing at level 2 it shows Open and View
     * only while the selection is on a child row. In reordering it acts only on events with
     * direction 0 while a row is held, moving the item in the model first and then exchanging the
     * two row texts.
     */
    public final void onListEvent(ListScreen screen, int direction)
    {
        if (mode == 0 && level == 2)
        {
            // folderEnd > 0 keeps Open and View off when the group has no children.
            if ((folderEnd > 0) && (screen.getSelectedIndex() < folderEnd))
            {
                screen.addCommand(openCommand);
                screen.addCommand(viewCommand);
            }
            else
            {
                screen.removeCommand(openCommand);
                screen.removeCommand(viewCommand);
            }
        }
        else if ((mode == 2) && (direction == 0) && moving)
        {
            if (level == 1)
            {
                project.swapLayers(moveIndex, screen.getSelectedIndex());
            }
            else if (level == 2)
            {
                int target = screen.getSelectedIndex();

                // A move is ignored unless both rows lie on the same side of both bounds. With
                // folderEnd 2 and pageEnd 5, moving row 1 to row 2 (child into keyframes) is
                // rejected, while moving row 3 to row 4 goes ahead.
                if (((moveIndex < folderEnd) != (target < folderEnd))
                    || ((moveIndex < pageEnd) != (target < pageEnd)))
                {
                    return;
                }

                if ((folderEnd > 0) && (moveIndex < folderEnd))
                {
                    currentBook.swapChildren(moveIndex, screen.getSelectedIndex());
                }
                else if ((pageEnd > folderEnd) && (moveIndex < pageEnd))
                {
                    // Keyframes and effects are indexed within their own section, so the section
                    // start is subtracted; with folderEnd 2, rows 3 and 4 become keyframe indexes
                    // 1 and 2.
                    currentBook.moveKeyframe(
                        moveIndex - folderEnd,
                        screen.getSelectedIndex() - folderEnd);
                }
                else
                {
                    currentBook.swapAttributes(
                        moveIndex - pageEnd,
                        screen.getSelectedIndex() - pageEnd);
                }
            }
            else if (level == 3)
            {
                // Levels 1 and 3 have only one section, so there is no section check.
                currentChapter.moveKeyframe(moveIndex, screen.getSelectedIndex());
            }

            // Exchanges the two row texts so the list matches the model, then moves moveIndex to
            // the selection so the next event moves the same item again.
            String text = screen.getItem(screen.getSelectedIndex());
            screen.setItem(screen.getItem(moveIndex), screen.getSelectedIndex());
            screen.setItem(text, moveIndex);
            moveIndex = screen.getSelectedIndex();
        }
    }
}
