/*
 * Maps numeric menu command codes from a MenuScreen to actions on the shared AppContext state: the
 * file list, the panel manager, the screen manager, Settings and TaskScheduler. onSelected first
 * handles three numbered ranges: panel selection, bookmarks and sort order. It then resets the
 * menu mode, rewrites one command in a drive-root case, drops commands the screen reports as
 * disabled, and dispatches the rest in a switch. Most cases return directly. Commands 31, 32, 95
 * and 96 instead break out of the switch to queue the current or marked entries with
 * TaskScheduler, then report it with a timed alert.
 */
package app.ui;

import app.core.Carousel;
import app.core.ModuleRegistry;
import app.compat.Strings;
import modules.text.TextViewer;

import java.util.Enumeration;

import javax.microedition.lcdui.AlertType;

/**
 * Registered as a SelectionListener so that a MenuScreen can pass each chosen command code to
 * onSelected.
 */
public final class CommandHandler implements SelectionListener {
   /**
    * The menu this handler serves. Its pendingScreen is where forms and alerts return, and
    * dismiss, setMode and isItemEnabled are called on it.
    */
   protected MenuScreen screen;

   public CommandHandler(MenuScreen screen) {
      this.screen=screen;
   }

   /**
    * Dispatches one command code. It reads and changes static AppContext and Settings state, so it
    * relies on currentFolder and currentEntry describing the entry the menu was opened on.
    */
   public final void onSelected(int command) {
      // Set only by command 32, and passed to every TaskScheduler.enqueue call after the switch.
      boolean recursive=false;
      // Ignore negative values
      if(command<0) return;
      // Panel selection
      if(command>=138&&command<148) {
         // Codes 138 to 147 pick a panel by offset; for example 141 selects panel 3. The menu is
         // dismissed before the panel changes.
         screen.dismiss();
         AppContext.panelManager.select(command-138);
         return;
      }
      // Open bookmark
      if(command>=394&&command<404&&Settings.bookmarks[command-394].length()>0) {
         // Codes 394 to 403 use bookmarks[command-394], so 397 reads bookmarks[3], and only when
         // that slot is non-empty. This branch does not return, so execution continues to the
         // common checks below.
         screen.dismiss();
         if(!FileUtil.isDirectory(AppContext.currentEntry)) {
            String bookmark=Settings.bookmarks[command-394];
            // A kind of 2 from ModuleRegistry hands the current file, wrapped in a Carousel, to
            // the file list together with the bookmark and the current panel. Any other kind runs
            // the bookmark as an action.
            if(ModuleRegistry.getKind(bookmark)==2) {
               AppContext.fileList.onFileRead(new Carousel(AppContext.currentFolder+
                     AppContext.currentEntry),bookmark,
                     AppContext.panelManager.getCurrent());
            } else {
               AppContext.fileList.runAction(bookmark,false);
            }
         }
      } else if(command>=248&&command<=252) {
         // Set sort order
         Settings.sortOrder=command-248;
         // Codes 248 to 252 inclusive store sort orders 0 to 4; for example 250 gives 2. The
         // listing is then redisplayed at the current entry, and this returns before the menu mode
         // is reset.
         ListingCanvas.showPath(AppContext.fileList,AppContext.currentEntry);
         return;
      }
      // Reached by bookmark codes and by every code outside the ranges above.
      screen.setMode(0);
      // On the parent entry of a drive root, command 29 becomes 36
      if(command==29&&screen.mode==3&&AppContext.currentFolder.endsWith(":/")&&"..".equals(AppContext.currentEntry))
         command=36;
      // The enabled check runs after the 29-to-36 rewrite, so the rewritten code is the one
      // tested.
      if(!screen.isItemEnabled(command)) return;
      // Handle commands here
      switch(command) {
         case 1:
            // Clearing currentFolder shows the top-level listing. That is the empty folder, which
            // command 11 treats as the recent-files list.
            AppContext.currentFolder="";
            ListingCanvas.show(screen);
            return;
         case 2:
            {
               FileBrowser list=AppContext.fileList;
               // Works on the global AppContext.menuScreen, not this handler's screen, and makes
               // the file list its pendingScreen before showing it.
               AppContext.menuScreen.setMode(0);
               AppContext.menuScreen.pendingScreen=list;
               AppContext.screenManager.show(AppContext.menuScreen);
               return;
            }
         case 3:
            screen.dismiss();
            AppContext.destroyApp();
            return;
         case 10:
            screen.dismiss();
            AppContext.fileList.enterEntry();
            return;
         case 11: //Remove entries
            // In the empty folder, removal edits the recent-files list in Settings instead of
            // touching files. Without marks, only a selected index above 0 is removed.
            if("".equals(AppContext.currentFolder)) {
               if(AppContext.fileList.getMarkedCount()>0) {
                  // Remove marked files
                  for(Enumeration en=AppContext.fileList.getEntries();en.hasMoreElements();) {
                     FileItem f=(FileItem)en.nextElement();
                     if(f.isSelected()) Settings.removeRecentFile(f.getFullPath());
                  }
               } else {
                  // Remove current file
                  if(AppContext.fileList.getSelectedIndex()>0) {
                     FileItem f=AppContext.fileList.getEntry(AppContext.fileList.getSelectedIndex());
                     Settings.removeRecentFile(f.getFullPath());
                  }
               }
               ListingCanvas.show(screen);
            } else if("buf:/".equals(AppContext.currentFolder)) {
               if(AppContext.fileList.getMarkedCount()>0) {
                  // Remove marked files
                  for(Enumeration en=AppContext.fileList.getEntries();en.hasMoreElements();) {
                     FileItem f=(FileItem)en.nextElement();
                     if(f.isSelected()) TaskScheduler.remove(f.getFullPath());
                  }
               } else {
                  // Remove current file
                  if(AppContext.fileList.getSelectedIndex()>0) {
                     FileItem f=AppContext.fileList.getEntry(AppContext.fileList.getSelectedIndex());
                     TaskScheduler.remove(f.getFullPath());
                  }
               }
               ListingCanvas.show(screen);
            } else {
               // In any other folder, deletion first asks for confirmation. A PathConfirmAlert
               // names the single current path when nothing is marked; otherwise a ConfirmAlert
               // covers the marked set.
               if(AppContext.fileList.getMarkedCount()<=0) AppContext.screenManager.show(new PathConfirmAlert(AppContext.currentFolder+AppContext.currentEntry,screen.pendingScreen));
               else AppContext.screenManager.show(new ConfirmAlert(screen.pendingScreen));
            }
            return;
         case 13:
            AppContext.fileList.goUp();
            return;
         case 27:
            screen.dismiss();
            AppContext.fileList.selectOrMark();
            return;
         case 28:
         case 244:
            // Codes 28 and 244 both start a PathTask on the current folder.
            TaskScheduler.start(new PathTask(AppContext.currentFolder));
            return;
         case 29:
            AppContext.screenManager.show(new FileFlagsForm(screen.pendingScreen));
            return;
         case 30:
            AppContext.screenManager.show(new RenameForm(screen.pendingScreen));
            return;
         case 31:
            break;
         case 32:
            // 32 sets recursive and falls through to 95 and 96. Codes 31, 32, 95 and 96 all break
            // to the enqueue step after the switch, and only 32 is recursive.
            recursive = true;
         case 95:
         case 96:
            // 96 marks every entry first, so the enqueue step takes the marked-entries path.
            if(command==96) AppContext.fileList.markAll();
            break;
         case 33:
            AppContext.screenManager.show(new CopyForm(screen.pendingScreen));
            return;
         case 34:
            AppContext.screenManager.show(new OptionList(screen.pendingScreen,0));
            return;
         case 35: //Add to recent files
            // The path added depends on context. On the parent entry it is the folder itself.
            // Inside a folder it is the folder plus the entry. At the top level it is the entry up
            // to and including its first '/', so "c:/docs" adds "c:/".
            if("..".equals(AppContext.currentEntry)) Settings.addRecentFile(AppContext.currentFolder);
            else if(AppContext.currentFolder.length()>0) Settings.addRecentFile(AppContext.currentFolder+AppContext.currentEntry);
            else Settings.addRecentFile(AppContext.currentEntry.substring(0,AppContext.currentEntry.indexOf('/')+1));
            AppContext.screenManager.show(screen.pendingScreen);
            return;
         case 36:
            AppContext.screenManager.show(new FileInfoForm(screen.pendingScreen));
            return;
         case 38:
            {
               // OpenAfterConfirm runs on its own thread, so this callback returns without waiting
               // for it.
               OpenAfterConfirm task = new OpenAfterConfirm(this);
               new Thread(task).start();
            }
            return;
         case 39:
            TextViewer.getInstance().open(Strings.getAboutStream(),"about.txt");
            return;
         case 81:
            AppContext.fileList.openBuffer();
            return;
         case 88: //Mark file
            AppContext.fileList.toggleMark();
            screen.dismiss();
            return;
         case 89: //Mark all
            AppContext.fileList.markAll();
            screen.dismiss();
            return;
         case 90: //Unmark all
            AppContext.fileList.unmarkAll();
            screen.dismiss();
            return;
         case 111:
            AppContext.screenManager.show(new OptionList(screen.pendingScreen,1));
            return;
         case 131:
         case 132:
         case 133:
         case 134:
         case 242:
         case 243:
            screen.dismiss();
            // These six codes are handed unchanged to moveSelection, which receives the raw
            // command code.
            AppContext.fileList.moveSelection(command);
            return;
         case 135:
            screen.dismiss();
            AppContext.fileList.toggleShift();
            return;
         case 136:
            AppContext.fileList.showBufferList();
            return;
         case 137:
            AppContext.screenManager.show(new NewFolderForm(screen.pendingScreen));
            return;
         case 148:
            AppContext.fileList.toggleLayout();
            screen.dismiss();
            return;
         case 150:
            AppContext.showInfo();
            return;
         case 152:
            // -1 is the "none" colour scheme, as the Settings field comment states.
            Settings.colorScheme=-1;
            AppContext.showDialog(screen.pendingScreen);
            return;
         case 173:
            // Like the other toggles here, this changes only the in-memory value until
            // Settings.saveSettings writes it.
            Settings.soundOn=!Settings.soundOn;
            AppContext.fileList.show();
            return;
         case 175:
            screen.dismiss();
            AppContext.panelManager.next();
            return;
         case 176:
            screen.dismiss();
            AppContext.panelManager.previous();
            return;
         case 177:
            screen.dismiss();
            AppContext.panelManager.nextFilled();
            return;
         case 178:
            screen.dismiss();
            AppContext.panelManager.previousFilled();
            return;
         case 179:
            screen.dismiss();
            // Selects whatever panel index getPrevious returns.
            AppContext.panelManager.select(AppContext.panelManager.getPrevious());
            return;
         case 181:
            AppContext.screenManager.show(new FileNameForm(screen.pendingScreen));
            return;
         case 186:
            AppContext.screenManager.show(new ItemListScreen(screen.pendingScreen));
            return;
         case 227:
            screen.dismiss();
            try {
               // Any Exception raised while showing a null screen is swallowed after the menu is
               // dismissed.
               AppContext.screenManager.show(null);
            } catch(Exception e) {
               // Ignore
            }
            return;
         case 247:
            // Case sensitivity and descending order take effect only when the listing is
            // redisplayed at the current entry.
            Settings.caseSensitive=!Settings.caseSensitive;
            ListingCanvas.showPath(AppContext.fileList,AppContext.currentEntry);
            return;
         case 254:
            Settings.sortDescending=!Settings.sortDescending;
            ListingCanvas.showPath(AppContext.fileList,AppContext.currentEntry);
            return;
         case 279:
            AppContext.fileList.showFileList();
            return;
         case 290:
            AppContext.memoryMonitor.show(screen.pendingScreen);
            return;
         case 297:
            AppContext.showData(screen.pendingScreen);
            return;
         // Unknown codes do nothing, including bookmark codes that get past the enabled check.
         default:
            return;
      }
      // Enqueue the current or marked entries
      if(AppContext.fileList.getMarkedCount()<=0) {
         // With no marks, only the selected entry is queued. With marks, each selected entry is
         // queued and all marks are then cleared, so they do not carry over into the next command.
         TaskScheduler.enqueue(AppContext.fileList.getEntry(
               AppContext.fileList.getSelectedIndex()).getFullPath(),recursive);
      } else {
         for(Enumeration en=AppContext.fileList.getEntries();en.hasMoreElements();) {
            FileItem f=(FileItem)en.nextElement();
            if(f.isSelected()) TaskScheduler.enqueue(f.getFullPath(),recursive);
         }
         AppContext.fileList.unmarkAll();
      }
      // Inside buf:/ the menu is simply dismissed. Elsewhere a 1500 ms info alert confirms the
      // queueing and then returns to pendingScreen.
      if("buf:/".equals(AppContext.currentFolder)) {
         screen.dismiss();
         return;
      }
      AppContext.showAlert(Strings.getString(this,164),Strings.getString(this,42),AlertType.INFO,1500,screen.pendingScreen);
   }
}
