package modules.viart;

import app.ui.SelectionListener;
import app.ui.FileStore;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FileBrowserListener implements SelectionListener, CommandListener
{
    protected FileBrowserListener(){}

    /**
     * Maps main-menu command ids to actions; ids not listed do nothing.
     */
    public final void onSelected(int commandId)
    {
        switch (commandId)
        {
            case 0:
                ViartMain.showEditor(true);
            return;

            // Falls through to case 8 after saving to the current path. The path is then cleared,
            // so the next save asks for a file.
            case 15:
                if (ViartMain.document.getGrid() != null)
                {
                    if (ViartMain.currentPath != null)
                    {
                        ViartMain.saveDocument(ViartMain.currentPath);
                        ViartMain.currentPath = null;
                    }
                    else
                    {
                        ViartMain.showSaveBrowser();
                        return;
                    }
                }
            // With no document there is nothing to go back to, so nothing happens.
            case 8:
                if (ViartMain.document.getGrid() != null)
                {
                    ViartMain.showEditor(false);
                    return;
                }
            return;

            case 1:
                ViartMain.showOpenBrowser();
            return;

            case 2:
                ViartMain.showOptions();
            return;

            case 4:
                ViartMain.stop();
            return;
        }
    }

    public final void commandAction(Command c, Displayable s)
    {
        if (s == ViartMain.nameBox)
        {
            if (c.getCommandType() == Command.OK)
            {
                if (ViartMain.exportFormat == 1)
                {
                    ViartMain.exportSvg(ViartMain.nameBox.getString());
                }
                else if (ViartMain.exportFormat == 2)
                {
                    String path = ViartMain.nameBox.getString();
                    // A trailing slash chooses a folder of PNG frames when the remaining path has
                    // no dot after its last slash. Example: "a/b/" gives the frames and "a/b.png/"
                    // gives one PNG. The full text, slash included, is passed on.
                    if (path.endsWith("/"))
                    {
                        path = path.substring(0, path.length() - 1);
                        if (path.lastIndexOf('.') < path.lastIndexOf('/'))
                        {
                            ViartMain.exportPngFrames(ViartMain.nameBox.getString());
                        }
                        else ViartMain.exportPng(ViartMain.nameBox.getString());
                    }
                    else ViartMain.exportPng(ViartMain.nameBox.getString());
                }
                else if (ViartMain.exportFormat == 3)
                {
                    ViartMain.exportAnimatedGif(ViartMain.nameBox.getString());
                }
                else ViartMain.saveDocument(ViartMain.nameBox.getString());
            }
            else if (c.getCommandType() == Command.ITEM)
            {
                // ITEM opens the text snippets for the name box and comes back to it; any other
                // command besides OK returns to the drawing.
                FileStore.openEditor(ViartMain.nameBox, ViartMain.nameBox);
            }
            else ViartMain.refreshDrawing();
        }
    }
}
