package unnamed;

import java.io.IOException;

/**
 * Decision logic for resolving what action to take when
 * the target of a transfer already exists.
 *
 * Each resolve method takes the current action code and returns a result indicating
 * what the caller should do next: continue with an action, prompt for rename, or skip.
 */
public final class TransferActionResolver {
	/**
	 * Outcome of a resolve call. file is set only by ofRenamed and message only by ofFailed and
	 * ofArchiveResumeFailed; every other field except resumeRequested is false or null.
	 */
	public static final class ActionResult {
		public static final int CONTINUE = 0;
		public static final int PAUSE_RENAME_CANCEL = 1;
		public static final int REQUEUE_RENAMED = 2;
		public static final int SKIP = 3;
		public static final int SKIP_VERIFY_CHECKSUM = 4;
		public static final int FXP_UNLOCK_ERROR = 5;
		public static final int LOCAL_RESUME_ARCHIVE_ERROR = 6;

		public final int code;
		public final boolean resumeRequested;
		public final boolean connectionKept;
		public final FileEntry file;
		public final String message;

		ActionResult(int code, boolean resumeRequested, boolean connectionKept,
		             FileEntry file, String message) {
			this.code = code;
			this.resumeRequested = resumeRequested;
			this.connectionKept = connectionKept;
			this.file = file;
			this.message = message;
		}

		public static ActionResult ofContinue(boolean resumeRequested) {
			return new ActionResult(CONTINUE, resumeRequested, false, null, null);
		}

		public static ActionResult ofCancel() {
			return new ActionResult(PAUSE_RENAME_CANCEL, false, false, null, null);
		}

		public static ActionResult ofRenamed(FileEntry newFile) {
			return new ActionResult(REQUEUE_RENAMED, false, false, newFile, null);
		}

		public static ActionResult ofSkip() {
			return new ActionResult(SKIP, false, false, null, null);
		}

		public static ActionResult ofSkipVerify() {
			return new ActionResult(SKIP_VERIFY_CHECKSUM, false, false, null, null);
		}

		public static ActionResult ofFailed(String message) {
			return new ActionResult(FXP_UNLOCK_ERROR, false, false, null, message);
		}

		public static ActionResult ofArchiveResumeFailed(String message) {
			return new ActionResult(LOCAL_RESUME_ARCHIVE_ERROR, false, false, null, message);
		}

		/**
		 * Returns true if the code is anything other than CONTINUE.
		 */
		public boolean isActionable() {
			return code != CONTINUE;
		}
	}

	/**
	 * Resolve the action for an existing remote target file.
	 *
	 * @param action        current action code (3 resume, 1 overwrite, 4 rename, 2 skip)
	 * @param recursive     whether the queue item is recursive
	 * @param queueItem     the queue item to modify (resumeOffset may be set)
	 * @param sourceClient  source client
	 * @param ft            FTP data session whose resume is marked or unmarked
	 * @param cacheMeta     cache meta for the file
	 * @param targetFile    the remote file (used to set resume offset and rename)
	 * @return result indicating what to do
	 */
	public static ActionResult resolveResumeAction(int action, boolean recursive,
	                                                  QueueItem queueItem,
	                                                  CloudFrontClient sourceClient,
	                                                  FtpSession ft,
	                                                  CacheMeta cacheMeta,
	                                                  RemoteFile targetFile)
		throws ServiceException, IOException {
		if (action == 3) {
			if (!recursive) {
				boolean resume = true;
				// The resume offset starts at the existing target's size.
				queueItem.resumeOffset = targetFile.getSize();

				if (!ft.isResumeMarked()) {
					try {
						// Waits for receiving the reply
						ft.markResume();
						// The size is read again once markResume has returned.
						queueItem.resumeOffset = targetFile.getSize();
					} catch (ServiceException e) {
						if (sourceClient.errorReporter != null) {
							sourceClient.errorReporter.report(e.getMessage());
						}
						// If markResume fails, the error is reported, the resume is unmarked and the
						// transfer restarts from offset 0. It still returns CONTINUE, now without
						// resume.
						resume = false;
						ft.unmarkResume();
						queueItem.resumeOffset = 0;
					}
				}

				return ActionResult.ofContinue(resume);
			}
			// Recursive items are overwritten
			action = 1;
		}

		if (action == 1) {
			ft.unmarkResume();
			queueItem.resumeOffset = 0;

			// For a linked cache entry, the remote target is deleted before overwriting. Errors
			// from the delete propagate to the caller.
			if (cacheMeta.isLinked()) {
				sourceClient.deleteRemote((RemoteFile) queueItem.target);
			}
			return ActionResult.ofContinue(false);
		} else if (action == 4) {
			return promptRenameRemote(targetFile);
		} else if (action == 2) {
			return ActionResult.ofSkip();
		}

		// Any code other than 1, 2, 3 or 4 continues without resume and leaves the offset
		// untouched.
		return ActionResult.ofContinue(false);
	}

	/**
	 * Resolve the action for the queue item's target before it is transferred.
	 *
	 * @param action      current action code (3 resume, 1 overwrite, 4 rename, 2 skip)
	 * @param recursive   whether the queue item is recursive
	 * @param queueItem   the queue item to modify
	 * @param sourceClient source client (used for isLocal/supportsResume check)
	 * @param ft          FTP data session to close
	 * @return result indicating what to do
	 */
	public static ActionResult resolveSkipAction(int action, boolean recursive,
	                                                QueueItem queueItem,
	                                                CloudFrontClient sourceClient,
	                                                FtpSession ft) {
		if (action == 3) {
			if (recursive) {
				action = 1;
			} else {
				// A local source keeps its current offset. A remote source without resume support
				// restarts from 0.
				if (!sourceClient.isLocal()) {
					if (sourceClient.supportsResume()) {
						queueItem.resumeOffset = queueItem.target.getSize();
					} else {
						queueItem.resumeOffset = 0;
					}
				}
			}
		}

		// Unlike the other resolvers, overwrite does not return here and ends in CONTINUE below.
		if (action == 1) {
			ft.unmarkResume();
			queueItem.resumeOffset = 0;
		}

		if (action == 4) {
			return promptRenameLocal(queueItem.target);
		} else if (action == 2) {
			// Skip here yields SKIP_VERIFY_CHECKSUM rather than SKIP.
			return ActionResult.ofSkipVerify();
		}

		return ActionResult.ofContinue(false);
	}

	/**
	 * Resolve the action for an existing remote target file, querying its size first.
	 *
	 * @param action      current action code (3 resume, 1 overwrite, 4 rename, 2 skip)
	 * @param recursive   whether the queue item is recursive
	 * @param queueItem   the queue item to modify (resumeOffset may be set)
	 * @param sourceClient source client
	 * @param ft          source FTP session
	 * @param tft         target FTP session
	 * @param targetFile  the remote file (size is set from the file size query)
	 * @return result indicating what to do
	 */
	public static ActionResult resolveRenameAction(int action, boolean recursive,
	                                                  QueueItem queueItem,
	                                                  CloudFrontClient sourceClient,
	                                                  FtpSession ft,
	                                                  FtpSession tft,
	                                                  RemoteFile targetFile)
		throws ServiceException, IOException {
		if (action == 3) {
			if (recursive) {
				action = 1;
			} else {
				// For transferType 16, resume changes nothing and falls through to a plain
				// CONTINUE.
				if (queueItem.kind != 16) {
					boolean resume = true;

					long size;
					try {
						size = sourceClient.getFileSize(targetFile.getPath());
					} catch (ServiceException e) {
						// A failed size query returns a result instead of throwing, and the offset
						// is left unchanged.
						return ActionResult.ofFailed(e.getMessage());
					} catch (IOException e) {
						return ActionResult.ofFailed(e.getMessage());
					}
					targetFile.setSize(size);
					queueItem.resumeOffset = targetFile.getSize();

					if (!tft.isResumeMarked()) {
						try {
							// Waits for receiving the reply
							tft.markResume();
						} catch (ServiceException e) {
							if (sourceClient.errorReporter != null) {
								sourceClient.errorReporter.report(e.getMessage());
							}
							resume = false;
							tft.unmarkResume();
							queueItem.resumeOffset = 0;
						}
					}

					// This is the only result built with connectionKept set.
					return new ActionResult(ActionResult.CONTINUE, resume, true, null, null);
				}
			}
		}

		if (action == 1) {
			// Overwrite closes the source session ft, not the target session tft.
			ft.unmarkResume();
			queueItem.resumeOffset = 0;
			return ActionResult.ofContinue(false);
		} else if (action == 4) {
			return promptRenameRemote(targetFile);
		} else if (action == 2) {
			return ActionResult.ofSkip();
		}

		return ActionResult.ofContinue(false);
	}

	/**
	 * Resolve the action for a local file or archive entry.
	 *
	 * @param action    current action code (3 resume, 1 overwrite, 4 rename, 2 skip)
	 * @param queueItem the queue item to modify
	 * @param target    the local file entry (used for archive check and size)
	 * @param splitter  the local file splitter (resume state may be set)
	 * @return result indicating what to do
	 */
	public static ActionResult resolveArchiveAction(int action,
	                                                   QueueItem queueItem,
	                                                   FileEntry target,
	                                                   FileSplitter splitter) {
		if (action == 3) {
			// Archived targets are refused before any state changes.
			if (target.isArchived()) {
				return ActionResult.ofArchiveResumeFailed("Archived items cannot resume");
			}

			// The resumed flag ensures the offset is taken only on the first resume; repeated
			// calls keep the earlier offset but still request resume.
			if (!splitter.resumed) {
				splitter.resumed = true;
				queueItem.resumeOffset = target.getSize();
			}

			return ActionResult.ofContinue(true);
		} else if (action == 1) {
			// Overwrite clears the flag, so a later resume reads the size again.
			splitter.resumed = false;
			queueItem.resumeOffset = 0;
			return ActionResult.ofContinue(false);
		} else if (action == 4) {
			return promptRenameLocalOrGroup(target);
		} else if (action == 2) {
			return ActionResult.ofSkip();
		}

		return ActionResult.ofContinue(false);
	}

	// ----- Private helpers -----

	private static ActionResult promptRenameRemote(RemoteFile targetFile) {
		String name = DialogUtils.promptTextWithInitial(AppContext.getInstance().parent,
			"New File Name:",
			"New File Name",
			3, targetFile.getName());

		// A cancelled or blank name cancels. Otherwise the untrimmed name is created in the same
		// parent as the old target.
		if (name == null || name.trim().equals("")) {
			return ActionResult.ofCancel();
		}

		RemoteFile newFile = RemoteFile.create((RemoteFile) targetFile.getParent(), name);
		return ActionResult.ofRenamed(newFile);
	}

	private static ActionResult promptRenameLocal(FileEntry target) {
		String name = DialogUtils.promptTextWithInitial(AppContext.getInstance().parent,
			"New File Name:",
			"New File Name",
			3, target.getName());

		if (name == null || name.trim().equals("")) {
			return ActionResult.ofCancel();
		}

		FileEntry newFile = FileEntry.createChild(target.getParent(), name);
		return ActionResult.ofRenamed(newFile);
	}

	/**
	 * Local or archive rename: creates a plain FileEntry or archive-aware file entry.
	 */
	private static ActionResult promptRenameLocalOrGroup(FileEntry target) {
		String name = DialogUtils.promptTextWithInitial(AppContext.getInstance().parent,
			"New File Name:",
			"New File Name",
			3, target.getName());

		if (name == null || name.trim().equals("")) {
			return ActionResult.ofCancel();
		}

		FileEntry newFile;
		// The new entry keeps the old target's kind: a plain child for normal files, an archive
		// child inside archives.
		if (!target.isArchived()) {
			newFile = FileEntry.createChild(target.getParent(), name);
		} else {
			newFile = ArchiveFiles.createChild(target.getParent(), name);
		}

		return ActionResult.ofRenamed(newFile);
	}
}
