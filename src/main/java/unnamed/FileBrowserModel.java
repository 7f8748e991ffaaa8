/*
 * List model for a remote folder view. It keeps the last listing in fileCache, splits the entries
 * the panel accepts into directories and files, and serves directories first, then files. Listings
 * from FileListThread, setFiles and clearFiles reach the view as FileListUpdater objects posted to
 * the event thread. Each of these bumps refreshId, and an updater whose id no longer matches does
 * nothing, so only the newest listing is applied. All server work shares one CloudFrontClient
 * slot: lockSession fills it and records the owning thread, a second lock returns null, and
 * unlockSession frees it only for the owner. Most user actions run on a new thread through
 * runInBackground, and ConnectThread connects with timed retries.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileBrowserModel extends AbstractListModel implements PropertyChangeListener
{
   /**
    * Package-visible, so the task classes log under this class's name.
    */
   static Log log = LogFactory.getLog(FileBrowserModel.class);
   BucketSource panel = null;

   /**
    * Unfiltered entries of the last applied listing, from which files and directories are rebuilt.
    * The threads below synchronize on whichever array it holds at that moment.
    */
   FileEntry[] fileCache = new RemoteFile[0];

   FileListThread refreshThread = null;
   SortFilesThread sortThread = null;
   GetSearchFilesThread searchThread = null;

   Vector files = new Vector();      /* The filtered files. */

   Vector directories = new Vector(); /* The filtered directories. */

   /**
    * Sum of getSize() over the accepted non-directory entries, recomputed by rebuildFileLists.
    */
   long totalSize = 0L;
   /**
    * Generation counter raised by refresh, setFiles and clearFiles; an updater applies its entries
    * only while its id still equals this value.
    */
   int refreshId = 0;
   int pendingCount = 0;

   int counter = 0;
   /**
    * Used by FileListUpdater when it is asked to sort a listing.
    */
   public Comparator comparator;

   /**
    * Latest connect thread started by connect; abortConnect flags it, and the thread clears this
    * field when it ends if no newer one has replaced it.
    */
   ConnectThread connectThread = null;
   /**
    * The single shared session slot; a non-null value means some thread has it locked.
    */
   CloudFrontClient session = null;
   /** The thread that locked session; only it may unlock it. */
   Thread sessionOwner = null;

   /**
    * Updaters posted through enqueueRunnable. cancelAll casts each entry to FileListUpdater, so
    * only updaters may be added. An entry is removed only by cancelAll, not when it runs.
    */
   Vector pendingRunnables = new Vector(10);

   /**
    * Starts a first non-recursive listing at once; refresh does nothing when the panel has no
    * current account yet.
    */
   public FileBrowserModel(BucketSource panel, Comparator comparator)
   {
      this.panel = panel;
      this.comparator = comparator;
      refresh(false);
   }

   /**
    * Writes the raw listing of the folder to the log and the console.
    */
   public final void rawListing(RemoteFile account)
   {
      runInBackground(new RawListingTask(this, account));
   }

   /**
    * Turns access logging of the bucket on, into the configuration's bucket and prefix, or off.
    */
   public final void setBucketLogging(String bucketName, LoggingConfig loggingConfig, boolean enabled)
   {
      runInBackground(new BucketLoggingSetTask(this, bucketName, loggingConfig, enabled));
   }

   /** Invalidates the CloudFront copies of the given files of a bucket. */
   public final void invalidate(List files)
   {
      runInBackground(new CloudFrontInvalidateTask(this, files));
   }

   /**
    * Shows the policy of the bucket in the bucket policy editor.
    */
   public final void showBucketPolicy(RemoteFile account, String bucketName)
   {
      runInBackground(new BucketPolicyShowTask(this, account, bucketName));
   }

   /**
    * Creates the folder (a bucket at the root of a storage site), named by template when given.
    */
   public final void makeDirectory(RemoteFile account, FileFilter2 template)
   {
      runInBackground(new MakeDirectoryTask(this, account, template));
   }

   /**
    * Changes the permissions of the files now, with the contents of folders when recursive,
    * reporting to the CHMOD progress dialog; the folder is listed again afterwards.
    */
   public final void changePermissions(final List files, final PermissionSource permission, final boolean recursive)
   {
      // The progress dialog is built on the event thread; the runner then walks the files
      // synchronously on this background thread.
      runInBackground(new Runnable()
      {
         @Override
         public final void run()
         {
            ProgressDialog progress = DialogUtils.callOnEdt(new ChmodProgressFactory(FileBrowserModel.this));
            ArchiveSearchRunner runner = new ArchiveSearchRunner(panel, files, new PermissionOperation(), progress, recursive, true);
            runner.permission = permission;
            runner.run();
         }
      });
   }

   /** WebDAV: locks the selected rows with the options the user gives. */
   public final void lockSelected()
   {
      runInBackground(new WebDavLockTask(this));
   }

   /** WebDAV: unlocks the selected rows. */
   public final void unlockSelected()
   {
      runInBackground(new WebDavUnlockTask(this));
   }

   /** WebDAV: shows the locks of the selected row in the console. */
   public final void showLocks()
   {
      runInBackground(new WebDavShowLocksTask(this));
   }

   /**
    * Any of these five panel events leads to a full non-recursive refresh, which first interrupts
    * a running listing and waits for it.
    */
   @Override
   public void propertyChange(PropertyChangeEvent event)
   {
      String prop = event.getPropertyName();

      if (prop.equals("directoryChanged") || prop.equals("fileViewChanged") ||
         prop.equals("fileFilterChanged") || prop.equals("FileHidingChanged") || prop.equals("fileSelectionChanged"))
      {
         refresh(false);
      }
   }

   /**
    * Rebuilds directories and files from fileCache using the panel's acceptsPath filter, and sums
    * the sizes of the accepted files only. Null entries are logged and skipped. An entry with null
    * meta is logged but is still filtered and kept. Example: a folder a, b.txt of 10 bytes and
    * c.log of 5 bytes, with a filter accepting a and b.txt, give directories [a], files [b.txt]
    * and totalSize 10.
    */
   public final void rebuildFileLists()
   {
      if (fileCache == null)
      {
         log.error("File cache is null");
         return;
      }

      files = new Vector();
      directories = new Vector();
      totalSize = 0L;
      FileEntry f = null;
      for (int j = 0; j < fileCache.length; j++)
      {
         f = fileCache[j];

         if (f == null)
         {
            log.error("getSearchFilesWithoutThread error: File in File cache is null");
            continue;
         }

         if (f.getMeta() == null)
         {
            log.error("Site is null in getSearchFilesWithoutThread, file: " + fileCache[j].getName());
         }

         if (panel.acceptsPath(fileCache[j].getName()))
         {
            if (fileCache[j].isDirectory())
            {
               directories.add(fileCache[j]);
            }
            else
            {
               totalSize += fileCache[j].getSize();
               files.add(fileCache[j]);
            }

         }
      }

      log.debug("Search time in doChangeContents thread: " + NumberParser.elapsedTime());
  }

   /**
    * Counts only the accepted non-directory entries.
    */
   public final long getFileCount()
   {
      return files.size();
   }

   /**
    * Interrupts the previous listing thread and waits up to 30 s for it. refreshId is then
    * incremented, so if the old thread is still running after the timeout, or has already queued
    * an update, its result is ignored; the updaters queued so far are deactivated and let go. If
    * the caller is interrupted while waiting, its interrupt flag is restored and the refresh still
    * starts.
    */
   public final void refresh(boolean recursive)
   {
      RemoteFile account = (RemoteFile)panel.currentAccount;
      if (account == null)
      {
         return;
      }

      if (refreshThread != null)
      {
         FileListThread thread = refreshThread;
         thread.interrupt();
         try
         {
            thread.join(30000);
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
            log.warn("Interrupted while waiting for previous refresh to finish.");
         }
      }
      refreshId++;
      cancelAll(pendingRunnables);

      // The new thread captures the current id, so its result applies only if no later refresh,
      // setFiles or clearFiles raises refreshId again.
      refreshThread = new FileListThread(account, refreshId, recursive);
      refreshThread.start();
   }

   /**
    * Reports every row from 0 to getSize() - 1 as changed.
    */
   public final void notifyContentsChanged()
   {
      fireContentsChanged(this, 0, getSize() - 1);
   }

   /**
    * Directories plus files, matching the order used by getElementAt; 0 while fileCache is null.
    */
   @Override
   public int getSize()
   {
      if (fileCache == null)
      {
         return 0;
      }
      return files.size() + directories.size();
   }

   /**
    * Indexes below directories.size() are folders, and the rest map into files. Example: with 3
    * directories, index 4 returns files.get(1). An index outside both ranges throws from the
    * Vector.
    */
   @Override
   public Object getElementAt(int index)
   {
      if (index >= directories.size())
      {
         return files.get(index - directories.size());
      }
      else
      {
         return directories.get(index);
      }
   }

   /**
    * Synchronized on the model, so two threads cannot both fill the slot. Returns null at once
    * when a session is held; otherwise it opens a client for the panel and records the calling
    * thread as owner, which unlockSession checks.
    */
   private synchronized CloudFrontClient lockSession(RemoteFile path, BucketSource panel)
   {
      if (session != null)
      {
         log.warn("Cannot lock the session. Current session is still in use.");
         return null;
      }

      session = CloudFrontClient.open(path, panel);
      sessionOwner = Thread.currentThread();
      return session;
   }

   /**
    * Same as the overload above, but the client is opened with a listener that receives its
    * events.
    */
   public final synchronized CloudFrontClient lockSession(RemoteFile path, Callback listener)
   {
      if (session != null)
      {
         log.warn("Cannot lock the session. Current session is still in use.");
         return null;
      }

      session = CloudFrontClient.openWithListener(path, listener);
      sessionOwner = Thread.currentThread();
      return session;
   }

   /**
    * Reads the slot without the model's lock. True also means a session another thread holds,
    * which unlockSession would leave alone.
    */
   public final boolean isSessionLocked()
   {
      return session != null;
   }

   /**
    * Closes the session, detaches its listener and frees the slot for the next lockSession.
    * Calling this when nothing is held only logs; a session another thread holds is left alone.
    */
   public final synchronized void unlockSession()
   {
      if ((session != null) && (sessionOwner == Thread.currentThread()))
      {
         session.close();
         // The listener is cleared after close; sessionOwner keeps its value until the next
         // lockSession overwrites it.
         session.setListener(null);
         session = null;
      }
      else
      {
         log.debug("Try to unlock a free null session");
      }
   }

   /**
    * Locks the session with a few extra tries.
    *
    * @param file the file
    * @return the locked session, or null if none could be locked
    */
   CloudFrontClient lockSessionWithRetry(RemoteFile file)
   {
      CloudFrontClient connection = null;
      // Up to 10 tries, with a 100 ms pause after each failed try except the last, so at most
      // about 0.9 s of waiting. An interrupt during a pause restores the flag and returns null at
      // once.
      for (int i = 0; (i < 10) && (connection == null); i++)
      {
         // Casting the panel to Callback selects the listener overload of lockSession.
         connection = lockSession(file, (Callback)panel);
         if ((connection == null) && (i < 9))
         {
            try
            {
               Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
               Thread.currentThread().interrupt();
               break;
            }
         }
      }

      return connection;
   }

   /**
    * When the panel is not connected, this only aborts a pending connect. Otherwise it takes the
    * session in the slot, or locks a new one when the slot is empty, empties the slot, aborts any
    * reconnect and releases the client.
    */
   public final void disconnect(BucketSource panel, RemoteFile path)
   {
      Stopwatch timer = null;
      if ("true".equals("false"))
      {
         timer = new Stopwatch();
      }
      if (!this.panel.isConnected())
      {
         if (timer != null)
         {
            timer.startTime = System.currentTimeMillis();
         }
         abortConnect();
         if (timer != null)
         {
            log.info("Timer--RemoteBasicDirectoryModel:disconnect:stopReconnect when !panel.isConnected: " + timer.elapsed());
         }
         return;
      }

      // A session held by a running task is taken as well, and the slot is emptied below without
      // going through unlockSession's owner check.
      CloudFrontClient sess = session;
      if (sess == null)
      {
         if (timer != null)
         {
            timer.startTime = System.currentTimeMillis();
         }
         // With the slot empty, a session is locked here only so it can be released below.
         sess = lockSession(path, panel);
         if (timer != null)
         {
            log.info("Timer--RemoteBasicDirectoryModel:disconnect:lockExistingSession: " + timer.elapsed());
         }
      }

      if (sess != null)
      {
         // In both cases above the slot holds sess at this point, since lockSession fills it as
         // well.
         if (session != null)
         {
            if (timer != null)
            {
               timer.startTime = System.currentTimeMillis();
            }
            abortConnect();
            //stop reconnecting if there's any
            if (timer != null)
            {
               log.info("Timer--RemoteBasicDirectoryModel:disconnect:stopReconnect when getPanelSession !=null: " + timer.elapsed());
            }

            session = null;

            this.panel.setCursor(AppContext.normalCursor);
         }

         if (timer != null)
         {
            timer.startTime = System.currentTimeMillis();
         }
         CloudFrontClient.release(sess, false);
         if (timer != null)
         {
            log.info("Timer--RemoteBasicDirectoryModel:disconnect:garbage: " + timer.elapsed());
         }

      }
      else
      {
         log.error("Cannot get current session in the disconnect.");
      }
      return;
   }

   /**
    * Aborts any connect in progress and clears the panel's account before the new thread starts;
    * setVisible is passed on as the thread's resolveHome flag.
    */
   public final void connect(RemoteFile account, boolean setVisible)
   {
      abortConnect();
      if (panel != null)
      {
         panel.changeAccount(null);
      }
      ConnectThread thread = new ConnectThread(account, panel, setVisible);
      thread.start();
      connectThread = thread;
   }

   /**
    * Only sets the thread's flag. The thread sees it at its next check, which can come after a
    * running connect call ends or after up to one second of pause.
    */
   public final void abortConnect()
   {
      if (connectThread != null)
      {
         connectThread.abort();
      }
      return;
   }

   /**
    * Moves sources[i] to targets[i] in pairs on a background thread, stopping at the end of the
    * shorter list; an empty source list does nothing. The first SyncException ends the loop and is
    * logged, and the listener learns whether every pair was moved. The starting folder's cached
    * listing is then invalidated and that folder is shown again.
    */
   public final void moveFiles(final List sources, final List targets)
   {
      runInBackground(new Runnable()
      {
         @Override
         public final void run()
         {
            if (sources.size() > 0)
            {

               ProgressDialog prog = DialogUtils.callOnEdt(new Callable()
               {
                  @Override
                  public final Object call() throws Exception
                  {
                     ProgressDialog dialog = new ProgressDialog(AppContext.getInstance().mainFrame, Messages.translate("Move to"), Messages.translate("Move"));
                     dialog.setDetailsVisible(false, true);
                     dialog.setVisible(true);
                     return dialog;
                  }
               });
               SearchListener listener = prog;


               RemoteFile current = (RemoteFile)panel.currentAccount;

               MoveOperation operation = new MoveOperation(listener, panel);
               RemoteFile base = (RemoteFile)sources.get(0);
               operation.begin(base);

               // Every pair shares one MoveTarget named after the first source's meta; each pair
               // gets its own Entry inside it.
               CacheMeta source = base.getMeta();
               MoveTarget target = new MoveTarget(source.getName());

               boolean success = false;
               try
               {
                  for (int i = 0; (i < sources.size()) && (i < targets.size()); i++)
                  {
                     RemoteFile dest = (RemoteFile)targets.get(i);
                     MoveTarget.Entry currentTarget = target.new Entry(dest);
                     operation.currentEntry = currentTarget;
                     RemoteFile file = (RemoteFile)sources.get(i);
                     file.moveTo(target, 0, operation);
                  }
                  success = true;
               }
               catch (SyncException e)
               {
                  log.info(e.getMessage());
                  AppContext.getInstance().getConsole(null).info(e.getMessage());
               }

               finally
               {
                  // close and finished also run when an unchecked exception escapes; the cache
                  // invalidation and refresh below are then skipped.
                  operation.close();
                  listener.finished(success);
               }

               ListingCache.getInstance().invalidate(current);
               // If the panel moved to another folder in the meantime, it is sent back to the
               // starting folder; otherwise that folder is refreshed in place.
               if (!current.equals(panel.currentAccount))
               {
                  panel.changeAccount(current);
               }
               else
               {
                  refresh(false);
               }
            }
         }
      });
   }

   /**
    * Asks for confirmation on the caller's thread, then either queues each selected entry or
    * deletes them all at once through a DeleteOperation behind a progress dialog. Closing the
    * dialog or choosing cancel does nothing.
    */
   public final void deleteSelected()
   {
      int[] selectIndex = panel.fileTable.getSelectedRows();
      if (selectIndex.length == 0)
      {
         log.debug("No file was selected to delete.");
         return;
      }

      List files = new ArrayList(selectIndex.length);

      for (int i = 0; i < selectIndex.length; i++)
      {
         // Only row indexes above 0 are taken, so row 0 is never deleted.
         if (selectIndex[i] > 0)
         {
            RemoteFile file = (RemoteFile)panel.fileTable.getModel().getValueAt(selectIndex[i], 0);
            if (file != null)
            {
               files.add(file);
            }
         }
      }
      String confirmText;
      String multiFileMsg = Messages.translate("Do you really want to PERMANENTLY delete") + " " + Messages.translate("these") + " " + files.size() + " " + Messages.translate("file(s)/folder(s)") + "?";

      String fileListStr = "";

      // At most three names are listed, followed by an ellipsis when there are more: five files
      // give three names and a line with "...".
      for (int i = 0; (i < files.size()) && (i < 3); i++)
      {
         fileListStr += "\n   " + ((FileEntry)files.get(i)).getName();
      }

      if (files.size() > 3)
      {
         fileListStr += "\n   ...";
      }

      // The list can be empty when only row 0 or null rows were selected; the method then ends
      // before any dialog appears.
      if (files.isEmpty())
      {
         return;
      }

      String singleFileMsg = Messages.translate("Do you really want to PERMANENTLY delete") + " " + ((FileEntry)files.get(0)).getName() + "?";
      confirmText = (files.size() == 1 ? singleFileMsg : multiFileMsg + fileListStr) + "\n" + Messages.translate("Deleted files CANNOT be recovered") + "!";

      Object[] options = new Object[]
      {
         Messages.translate("Yes"),
            Messages.translate("Queue"),
            Messages.translate("cancel")
      };

      int optionIndex = DialogUtils.chooseOptionFull(AppContext.getInstance().mainFrame, confirmText, Messages.translate("Confirm"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

      if ((optionIndex == -1) || (optionIndex == 2))  // -1 is for window close, 2 is for cancel Option
      {
         return;
      }

      // Yes (0) deletes now and Queue (1) enqueues; the two flags exclude each other, and every
      // other answer has already returned.
      final boolean queue = optionIndex == 1;

      boolean permanentDelete = optionIndex == 0;

      if (queue)
      {
         List queueItems = new ArrayList();

         for (int i = 0; i < files.size(); i++)
         {
            QueueItem fileItem = new QueueItem();
            fileItem.source = (FileEntry)files.get(i);
            fileItem.panel = panel;
            fileItem.kind = (short) 2;
            queueItems.add(fileItem);
         }

         QueueItem[] action = new QueueItem[queueItems.size()];
         queueItems.toArray(action);

         AppContext.getInstance().queueModel.enqueue(action);
         return;
      }

      if (permanentDelete)
      {
         final ProgressDialog progress = DialogUtils.callOnEdt(new Callable()
         {
            @Override
            public final Object call() throws Exception
            {
               ProgressDialog prog = new ProgressDialog(AppContext.getInstance().mainFrame, Messages.translate("Delete"), Messages.translate("Deleting"));
               prog.setDetailsVisible(false, true);
               prog.setVisible(true);
               return prog;
            }
         });

         DeleteOperation delete = new DeleteOperation();

         ArchiveSearchRunner.start(panel, files, delete, progress, true, true);
      }

   }

   /**
    * Builds the restore dialog on the event thread. When to is null it returns without showing it.
    * Otherwise a daemon thread collects the files into results behind a progress dialog owned by
    * the restore dialog, and then shows the restore dialog modally unless the progress was
    * cancelled.
    */
   public static void restoreGlacierObjects(final BucketSource panel, final List files, final FileEntry from, final FileEntry to, final Callback callback, final Callback errorCallback)
   {
      final RestoreGlacierDialog dialog;
      final SearchResultsModel results = new SearchResultsModel();
      final SyncOptions2 options = new SyncOptions2();
      options.configure(from, to);

      dialog = DialogUtils.callOnEdt(new Callable()
      {
         @Override
         public final Object call() throws Exception
         {
            return new RestoreGlacierDialog(AppContext.getInstance().mainFrame,
               results, from, to, callback, errorCallback, options);
         }
      });

      if (to == null)
      {
         return;
      }

      Thread worker = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            final ProgressDialog progress = DialogUtils.callOnEdt(new Callable()
            {
               @Override
               public final Object call() throws Exception
               {
                  ProgressDialog prog = new ProgressDialog(dialog, Messages.translate("Calculate Restore List"), Messages.translate("Calculate Restore List"));
                  prog.setDetailsVisible(false, true);
                  prog.setVisible(true);
                  return prog;
               }
            });

            // The runner runs synchronously on this worker thread, so results are filled before
            // the restore dialog opens.
            ArchiveSearchRunner runner = new ArchiveSearchRunner(panel, files, new ResultsCollector(results), progress, true, false);
            runner.run();

            if (progress.isCancelled())
            {
               return;
            }

            // The modal dialog is shown from the event thread, while the worker waits for
            // callOnEdt to return.
            DialogUtils.callOnEdt(new Callable()
            {
               private Void showDone()
               {
                  DialogUtils.showModal(dialog, AppContext.getInstance().mainFrame);
                  return null;
               }

               @Override
               public final Object call() throws Exception
               {
                  return showDone();
               }
            });
         }
      }, "RestoreGlacierObjectLoader");

      // A daemon thread does not keep the JVM running on exit.
      worker.setDaemon(true);
      worker.start();
      return;
   }

   /**
    * Changes into account on a DirectoryChangeThread. It waits for a running listing, locks the
    * session with retries, and sends the folder's name only when its parent is the current folder
    * and equals the session's home path; otherwise it sends the real path, or the name if that
    * lookup fails. On success the panel switches to a child of account built from the session's
    * homePath. On failure it reloads the current folder when it is on the same host, and otherwise
    * clears the list.
    */
   public final void startDirectoryChange(RemoteFile account)
   {
      panel.setCursor(AppContext.hourglassCursor);

      DirectoryChangeCallback changeTo = new DirectoryChangeCallback()
      {
         @Override
         public final void changeTo(RemoteFile account)
         {
            try
            {
               // Waits up to 30 s for the previous listing, so it has a chance to unlock the
               // session before the retry loop below starts.
               if (refreshThread != null)
               {
                  FileListThread thread = refreshThread;
                  thread.interrupt();
                  try
                  {
                     thread.join(30000);
                  }
                  catch (InterruptedException e)
                  {
                     Thread.currentThread().interrupt();
                     log.warn("Interrupted while waiting for previous refresh to finish.");
                  }
               }

               CloudFrontClient sess = lockSessionWithRetry(account);

               if (sess == null)
               {
                  showError(Messages.translate("Failed to change directory. Another FTP operation may still be in progress, or all connection slots are in use. Please try again."));

                  panel.resetView();
                  return;
               }

               String dir = null;
               RemoteFile parent = account.getParent();

               if ((parent == null) || (!parent.equals(panel.currentAccount)) || (!parent.getPath().equals(sess.homePath)))
               {
                  try
                  {
                     dir = account.getRealPath();
                  }
                  catch (IOException ex)
                  {
                     log.error(ex.getMessage());

                     dir = account.getName();
                  }
               }
               else
               {
                  dir = account.getName();
               }

               boolean changed = account.changeDirectory(dir, sess);

               if (!changed)
               {
                  panel.resetView();
               }

               if (changed)
               {
                  String homePath = sess.homePath;
                  unlockSession();

                  if (homePath != null)
                  {
                     RemoteFile home = RemoteFile.child(account, homePath);
                     home.setState((short) 2);

                     panel.changeAccount(home, true);
                  }
               }
               else
               {
                  unlockSession();

                  if ((panel.currentAccount != null) && panel.currentAccount.getMeta().getHostName().equals(account.getMeta().getHostName()))
                  {
                     panel.changeAccount((RemoteFile)panel.currentAccount, false);
                  }
                  else
                  {
                     // clearFiles raises refreshId, so any listing already queued is dropped in
                     // favour of the empty one.
                     clearFiles();

                     panel.notifyChange(new PropertyChangeEvent(panel, "directoryChanged", panel.currentAccount, account));
                  }
               }
            }
            finally
            {
               // Not through enqueueRunnable: cancelAll must not cancel it, and takes only updaters.
               SwingUtilities.invokeLater(new Runnable()
               {
                  @Override
                  public final void run()
                  {
                     panel.setCursor(AppContext.normalCursor);
                  }
               });
            }
         }
      };

      DirectoryChangeThread dct = new DirectoryChangeThread(changeTo, account, null);
      dct.start();
   }

   /**
    * Applies a listing supplied by the caller, unsorted, on the event thread after cancelling
    * queued updaters; a null array leaves everything as it was.
    */
   public final void setFiles(FileEntry[] files, RemoteFile account, boolean relative, boolean sort)
   {
      if (files == null)
      {
         return;
      }

      panel.changeAccount(account, false);

      refreshId++;
      cancelAll(pendingRunnables);
      enqueueRunnable(new FileListUpdater(files, 0, fileCache, 0, refreshId, false));
   }

   /**
    * Queues an empty listing under a new id. Earlier updaters stay in pendingRunnables, but they
    * fail the id check.
    */
   public final void clearFiles()
   {
      refreshId++;
      enqueueRunnable(new FileListUpdater(new FileEntry[0], 0, fileCache, 0, refreshId, false));
   }

   /**
    * Reads the first space-separated word. cd or CWD in any case switches the panel to the named
    * child of the current folder, and ls or list refresh as the comment below describes. Anything
    * else is sent as is through a locked session on a background thread, with errors written to
    * the panel's console. Nothing happens with no current folder, no connection or a blank
    * command.
    */
   public final void executeCommand(final String command, final boolean refresh)
   {
      final RemoteFile current = (RemoteFile)panel.currentAccount;
      if (current == null)
      {
         return;
      }

      if (!panel.isConnected())
      {
         return;
      }

      CacheMeta site = current.getMeta();

      StringTokenizer parser = new StringTokenizer(command, " ");

      if (!parser.hasMoreTokens())
      {
         return;
      }

      String cmd = parser.nextToken();
      // The argument keeps its inner spaces: "cd My Files" gives "My Files".
      String arg = command.substring(cmd.length()).trim();

      if (cmd.equalsIgnoreCase("cd") || cmd.equalsIgnoreCase("CWD"))
      {
         RemoteFile target = RemoteFile.child(current, arg);
         panel.changeAccount(target);
         return;
      }
      else
      {
         // "ls" matches only in lower case, "list" in any case. Both list the current directory
         // again, without its subfolders' entries, except when site.protocol is 5.
         if ((site.protocol != Protocols.SFTP) && (cmd.equals("ls") || cmd.equalsIgnoreCase("list")))
         { //special case: perform listing of the current directory only
            refresh(false);
            return;
         }

         runInBackground(new Runnable()
         {
            @Override
            public final void run()
            {
               panel.setCursor(AppContext.hourglassCursor);

               CloudFrontClient sess = lockSessionWithRetry(current);
               if (sess == null)
               {
                  showError(Messages.translate("Failed to execute command. Another FTP operation may still be in progress, or all connection slots are in use. Please try again."));

                  panel.setCursor(AppContext.normalCursor);
                  return;
               }

               try
               {
                  sess.runCommand(command);

                  // Unlocked before the refresh so the new listing thread can lock the session;
                  // the unlock in finally then finds the session empty or owned by another thread
                  // and only logs.
                  if (refresh)
                  {
                     unlockSession();
                     refresh(false);
                  }
               }
               catch (ServiceException ex)
               {
                  ConsoleView console = AppContext.getInstance().getConsole(panel);
                  if (console != null)
                  {
                     console.error(ex.getMessage());
                  }
               }
               catch (IOException ex)
               {
                  ConsoleView console = AppContext.getInstance().getConsole(panel);
                  if (console != null)
                  {
                     console.error(ex.getMessage());
                  }
               }
               finally
               {
                  unlockSession();
                  panel.setCursor(AppContext.normalCursor);
               }
            }
         });
      }
   }

   /**
    * Starts a new thread for every task, with no pool or queue, so concurrent tasks compete for
    * the single session and those that lose get null from lockSession.
    */
   public static void runInBackground(final Runnable task)
   {
      new Thread(task).start();
   }

   /**
    * Logs the message as an error and also writes it to the panel's console when one exists.
    */
   void showError(String message)
   {
      log.error(message);

      ConsoleView console = AppContext.getInstance().getConsole(panel);
      if (console != null)
      {
         console.error(message);
      }
   }

   /**
    * Applies one listing on the event thread: it replaces fileCache with its entries, sorts them
    * if asked, rebuilds the filtered lists and notifies listeners. It does nothing once
    * deactivated or when refreshId has moved past its id.
    */
   final class FileListUpdater implements Runnable
   {
      private FileEntry[] entries;
      private FileEntry[] cache;
      private boolean active = true;
      private boolean sortResults = false;
      private int id;
      private int offset = 0;
      private int length = 0;

      public FileListUpdater(FileEntry[] files, int offset, FileEntry[] cache, int length, int id, boolean sortResults)
      {
         this.entries = files;
         this.offset = 0;
         this.cache = cache;
         this.length = 0;
         this.id = id;
         this.sortResults = sortResults;
      }

      final synchronized void deactivate()
      {
         active = false;
      }

      @Override
      public final synchronized void run()
      {
         // Example: an updater queued with id 4, when refresh has since raised refreshId to 5,
         // returns here without changing anything.
         if ((refreshId != id) || (!active))
         {
            return;
         }

         // Locks the array being replaced, then swaps in the new entries; the sort and rebuild
         // below work on the new array.
         synchronized (fileCache)
         {
            fileCache = entries;
            Comparator comparator = FileBrowserModel.this.comparator;

            try
            {
               panel.setCursor(AppContext.hourglassCursor);
               totalSize = 0L;
               if (fileCache != null)
               {
                  if (sortResults)
                  {
                     // Sorts in place, so the array handed to the constructor is reordered as
                     // well.
                     Arrays.sort(fileCache, comparator);
                  }

                  rebuildFileLists();
               }
            }
            finally
            {
               panel.setCursor(AppContext.normalCursor);
            }

            notifyContentsChanged();
         }
      }
   }

   /**
    * Re-filters fileCache into files and directories on its own thread under the array's lock,
    * then fires a change. It neither sorts nor recomputes totalSize.
    */
   final class GetSearchFilesThread extends Thread
   {
      private int id = 0;

      public GetSearchFilesThread(int id)
      {
         super("GetSearchFilesThread");
         this.id = id;
      }

      @Override
      public final void run()
      {
         synchronized (fileCache)
         {
            panel.setCursor(AppContext.hourglassCursor);

            files = new Vector();
            directories = new Vector();

            for (int j = 0; j < fileCache.length; j++)
            {
               if (!panel.acceptsPath(fileCache[j].getName()))
               {
                  continue;
               }
               if (fileCache[j].isDirectory())
               {
                  directories.add(fileCache[j]);
               }
               else
               {
                  files.add(fileCache[j]);
               }

            }

            panel.setCursor(AppContext.normalCursor);
         }

         notifyContentsChanged();
      }
   }

   /**
    * Progress dialog titled for CloudFront invalidation, with its details hidden.
    */
   final class CloudFrontInvalidateDialog extends ProgressDialog
   {
      public CloudFrontInvalidateDialog()
      {
         super(AppContext.getInstance().mainFrame, Messages.translate("CloudFront Invalidate"), Messages.translate("CloudFront Invalidate"));
         setDetailsVisible(false, true);
      }
   }

   /**
    * Loads one listing: it locks the session with retries, lists account, unlocks, and queues an
    * updater with the id it was started with. A null listing releases the client and becomes an
    * empty array. An interrupt seen after listing skips the queuing. An empty listing at the root
    * of a site with no parent shows a hint dialog about likely causes.
    */
   final class FileListThread extends Thread
   {
      private RemoteFile account = null;
      private int id;
      private boolean recursive = false;

      public FileListThread(RemoteFile account, int id, boolean recursive)
      {
         super("Basic L&F File Loading Thread");
         this.account = account;
         this.id = id;
         this.recursive = recursive;

         // One step below the creating thread's priority, but never below 1.
         setPriority(getPriority() - 1 > 0 ? getPriority() - 1 : 1);
      }

      @Override
      public final void run()
      {
         panel.setCursor(AppContext.hourglassCursor);
         CloudFrontClient sess = null;

         try
         {
            sess = lockSessionWithRetry(account);
            if (sess == null)
            {
               showError(Messages.translate("Failed to refresh directory. Another FTP operation may still be in progress, or all connection slots are in use. Please try again."));

               return;
            }

            FileEntry[] newFiles = account.listFiles(recursive, false, sess);

            if (newFiles == null)
            {
               newFiles = new FileEntry[0];

               CloudFrontClient.release(sess, false);
            }

            // Unlocked right after listing, so other tasks can use the session while the results
            // are applied.
            unlockSession();
            sess = null;

            if (isInterrupted())
            {
               return;
            }

            log.debug("File list time: " + NumberParser.elapsedTime());
            if (newFiles != null)
            {
               enqueueRunnable(new FileListUpdater(newFiles, 0, fileCache, 0, id, true));
            }
            else
            {
               panel.setCursor(AppContext.normalCursor);
            }

            // An interrupt arriving after queuing cancels every pending updater, this thread's own
            // included.
            if (isInterrupted())
            {
               cancelAll(pendingRunnables);
            }

            if (newFiles.length == 0)
            {
               CacheMeta meta = account.getMeta();
               if ((meta != null) && meta.isRoot() && (account.getParent() == null))
               {
                  String title = "";
                  String content = "";
                  content += Messages.translate("No bucket is found in your account. This may be caused by any of the following reason");
                  content += "\n  " + Messages.translate("1. You have no permission to list buckets.");
                  content += "\n  " + Messages.translate("2. Username or password is not correct.");
                  content += "\n  " + Messages.translate("3. Network connection error.");
                  content += "\n  " + Messages.translate("4. You have not created any buckets before. Press New Folder to create the bucket.");
                  DialogUtils.showMessage(AppContext.getInstance().mainFrame, content, Messages.translate("Info"), JOptionPane.INFORMATION_MESSAGE);
               }
            }
         }
         finally
         {
            // Also runs on the early returns. isSessionLocked can report another thread's session,
            // and unlockSession then leaves it alone.
            if ((sess != null) || (isSessionLocked()))
            {
               unlockSession();
            }

            panel.setCursor(AppContext.normalCursor);
         }
      }
   }

   /**
    * Sorts fileCache in place with its comparator and rebuilds the filtered lists under the
    * array's lock, then notifies listeners. An interrupt seen after sorting skips both the rebuild
    * and the notification.
    */
   final class SortFilesThread extends Thread
   {
      private int id;
      private Comparator comparator = null;
      private Vector items = new Vector(10);

      public SortFilesThread(Comparator comparator, int id)
      {
         super("SortFilesThread");
         this.id = id;
         this.comparator = comparator;
         setPriority(getPriority() - 1 > 0 ? getPriority() - 1 : 1);
      }

      @Override
      public final void run()
      {
         synchronized (fileCache)
         {
            panel.setCursor(AppContext.hourglassCursor);

            if ((fileCache != null) && (comparator != null))
            {
               Arrays.sort(fileCache, comparator);
            }

            if (isInterrupted())
            {
               panel.setCursor(AppContext.normalCursor);
               return;
            }

            rebuildFileLists();
            panel.setCursor(AppContext.normalCursor);
         }

         notifyContentsChanged();
      }
   }

   /**
    * Deactivates and removes entries from the front until the vector is empty; an entry that is
    * not a FileListUpdater makes the cast throw. Deactivated updaters already posted to the event
    * queue still run, but they return at once.
    */
   public static void cancelAll(Vector vector)
   {
      while (0 < vector.size())
      {
         FileListUpdater updater = (FileListUpdater)vector.elementAt(0);
         updater.deactivate();
         vector.remove(0);
      }
   }

   /**
    * Records the runnable for cancelAll before posting it to the event thread, so it can be
    * cancelled even before it runs.
    */
   public final void enqueueRunnable(Runnable runnable)
   {
      pendingRunnables.addElement(runnable);
      SwingUtilities.invokeLater(runnable);
      return;
   }

   /**
    * Connects account round by round: each round locks the session, connects, unlocks, and on
    * success tells the panel the account and that it is connected. It stops when aborted, when
    * connectEnabled is false, when the rounds exceed the site's maximum retries, when the session
    * slot is taken, or on a SyncException or IllegalArgumentException. Other failures wait
    * getRetryDelay() seconds and try again.
    */
   final class ConnectThread extends Thread
   {
      private RemoteFile account = null;
      private CloudFrontClient session = null;
      private Callback listener = null;
      private boolean aborted = false;
      private boolean resolveHome = false;

      public ConnectThread(RemoteFile account, BucketSource panel, boolean resolveHome)
      {
         super();

         this.listener = panel;
         this.account = account;
         this.resolveHome = resolveHome;
      }

      /**
       * Returns false if the thread was already aborted. Otherwise it sets the flag, announces
       * whether a first connect or a reconnect was cut off, and detaches the session's listener;
       * the thread itself is not interrupted.
       */
      public final boolean abort()
      {
         if (aborted)
         {
            return false;
         }

         aborted = true;

         if (session != null)
         {
            SessionListener console = AppContext.getInstance().getConsole(listener);
            if (session.connecting)
            {
               console.info("Connect aborted");
            }
            else
            {
               console.info("Reconnect aborted");
            }
            session.setListener(null);
         }
         return true;
      }

      /**
       * Waits one second on this thread's monitor, returning early only if interrupted or
       * notified.
       */
      private synchronized void pause()
         throws InterruptedException
      {
         wait(1000);
      }

      @Override
      public final void run()
      {
         boolean reset = false;
         int retries = 0;
         CacheMeta cache = account.getMeta();

         if (AppContext.getInstance().getConsole(null) != null)
         {
            AppContext.getInstance().getConsole(null).info(Messages.translate("Prepare connection to") + " " + cache.getHost());
         }

         while ((AppContext.getInstance()).connectEnabled)
         {
            if (aborted)
            {
               break;
            }

            retries++;

            // Example: with getMaxRetries() of 3, rounds 1 to 3 try to connect and round 4 stops
            // the loop.
            reset = retries <= cache.getMaxRetries();

            if (!reset)
            {
               break;
            }
            session = lockSession(account, listener);
            if (session == null)
            {
               break;
            }
            boolean announceReconnect = true;
            try
            {
               session.connect();

               // Only with resolveHome set, a blank site prefix and the root path "/" does the
               // account become the child at the session's home path.
               if (resolveHome && session.connected && cache.prefix.trim().equals(""))
               {
                  if (account.getPath().equals("/"))
                  {
                     account = RemoteFile.child(account, session.homePath);
                  }
               }

               account.setState((short) 2);
            }
            catch (SyncException de)
            {
               // A SyncException ends the loop and suppresses the reconnect notice in finally.
               announceReconnect = false;
               if (session.console != null)
               {
                  session.console.error(de.getMessage());
               }
               log.info(de.getMessage());
               break;
            }
            catch (ServiceException de)
            {
               if (session.console != null)
               {
                  session.console.error(de.getMessage());
               }
               log.error(de);
            }
            catch (IllegalArgumentException de)
            {
               if (session.console != null)
               {
                  session.console.error(de.getMessage());
               }
               log.error(de);
               break;
            }
            catch (Exception de)
            {
               if (session.console != null)
               {
                  session.console.error(de.getMessage());
               }
               log.error(de.getMessage(), de);
            }
            finally
            {
               // The notice appears for every failed round that was not aborted, except after a
               // SyncException.
               if ((!aborted) && (!session.connected) && (announceReconnect))
               {
                  if (session.console != null)
                  {
                     session.console.info("Reconnect #" + retries + " to " + cache.getHost() + " in " + cache.getRetryDelay() + " seconds.");
                  }

               }

               // The slot is freed after every round, whether or not the connect succeeded.
               unlockSession();

               if (aborted)
               {
                  CloudFrontClient.release(session, false);
                  break;
               }
            }

            // A connected session ends the loop; the panel is updated only if no abort has been
            // requested.
            if (session.connected)
            {
               if (!aborted)
               {
                  ((BucketSource)listener).changeAccount(account, true);
                  ((BucketSource)listener).setConnected(true);
               }

               break;
            }

            try
            {
               if (aborted)
               {
                  break;
               }

               // Example: a getRetryDelay() of 5 gives five one-second pauses, cut short at the
               // next second once aborted.
               for (int i = 0; (i < cache.getRetryDelay()) && (!aborted); i++)
               {
                  pause();
               }
            }
            catch (InterruptedException e)
            {
               log.info("Reconnect interrupted");
               break;
            }
         }

         // The field is cleared only if no newer connect has replaced this thread.
         if (connectThread == this)
         {
            connectThread = null;
         }
      }
   }

   interface DirectoryChangeCallback
   {
      void changeTo(RemoteFile account);
   }

   /**
    * Runs the callback with account on a new thread.
    */
   final class DirectoryChangeThread extends Thread
   {
      private DirectoryChangeCallback callback = null;
      private RemoteFile account = null;
      private RemoteFile parent = null;

      public DirectoryChangeThread(DirectoryChangeCallback callback, RemoteFile account, RemoteFile parent)
      {
         super();

         this.callback = callback;
         this.account = account;
         this.parent = null;
      }

      @Override
      public final void run()
      {
         callback.changeTo(account);
      }
   }

}
