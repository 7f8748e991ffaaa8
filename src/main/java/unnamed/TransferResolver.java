package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Decision logic for transfer resolution and conflict resolution.
 */
public final class TransferResolver {
    /**
     * Maps action code 5 to 1; other codes are kept.
     */
    private static int mapResolveCode(int code) {
        // Code 5 is folded into 1 before any other decision is made.
        if (code == 5) {
            return 1;
        }
        return code;
    }

    /**
     * Maps action code 3 to 1 when the flag is set; other codes are kept.
     */
    private static int mapSkipCode(int code, boolean recursive) {
        // resolveOutcome passes options.resumable as the flag; mapActionCode passes the recursive
        // flag.
        if (recursive && code == 3) {
            return 1;
        }
        return code;
    }

    /**
     * Represents the outcome of resume option resolution.
     */
    public static final class ResumeOptions {
        /** Whether resume is supported. */
        final boolean resumable;
        /** Whether the file should be skipped. */
        final boolean skipped;

        public ResumeOptions(boolean resumable, boolean skipped) {
            this.resumable = resumable;
            this.skipped = skipped;
        }

        /** Returns ResumeOptions with no resume capability and no skip. */
        public static ResumeOptions none() {
            return new ResumeOptions(false, false);
        }

        /** Returns ResumeOptions with the given resumable flag and no skip. */
        public static ResumeOptions of(boolean resumable) {
            return new ResumeOptions(resumable, false);
        }
    }

    /**
     * Represents the outcome of conflict resolution.
     */
    public static final class Resolution {
        /** The resolution state, e.g. {@link #RESOLVED}, {@link #CANCELLED} or {@link #NOT_ASKED}. */
        public final int state;
        /** The action code the resolution arrived at. */
        public final int actionCode;

        public static final int NOT_ASKED = 0;
        public static final int CANCELLED = 1;
        public static final int RESOLVED = 2;

        Resolution(int state, int actionCode) {
            this.state = state;
            this.actionCode = actionCode;
        }
    }

    /**
     * Represents the outcome of a non-dialog conflict resolution.
     */
    public static final class Outcome {
        public final int resolvedCode;
        public final boolean resumeRequested;

        Outcome(int resolvedCode, boolean resumeRequested) {
            this.resolvedCode = resolvedCode;
            this.resumeRequested = resumeRequested;
        }
    }

    /**
     * Resolve the outcome of resume/skip options.
     *
     * <p>This method determines the final action code and whether resume is requested.
     *
     * @param actionCode     the action code from the queue item
     * @param settings       connection settings used when the code is 0
     * @param remoteSize     the size of the remote file
     * @param localSize      the size of the local file
     * @param localVerifyCode the verify code from QueueItem
     * @param options        pre-computed ResumeOptions
     * @return the outcome containing the final action code
     */
    public static Outcome resolveOutcome(int actionCode,
                                         ConnectionSettings settings,
                                         long remoteSize,
                                         long localSize,
                                         int localVerifyCode,
                                         ResumeOptions options) {
        // Because 5 is mapped first, it never reaches the settings. Only a code of 0 is resolved
        // through the connection settings.
        int code = mapResolveCode(actionCode);

        if (code == 0) {
            // Use connection settings to resolve the action
            code = settings.resolve(AppContext.createContext(remoteSize, localSize), localVerifyCode);
        }

        int resolvedCode;
        // skipped forces 1 whatever the code. Otherwise 3 becomes 1 when resumable. For example,
        // code 3 gives (1, true) when resumable and (3, false) when not.
        if (options.skipped) {
            resolvedCode = 1;
        } else {
            resolvedCode = mapSkipCode(code, options.resumable);
        }

        // resumeRequested mirrors options.resumable even when the code was forced to 1.
        return new Outcome(resolvedCode, options.resumable);
    }

    /**
     * Resolve the target file via the conflict resolution dialog.
     *
     * @param item              the queue item with source/target entries
     * @param presetCode      a preset action code; when non-zero it is returned without asking
     * @param recursive         whether the item is part of a recursive transfer
     * @param archiveFile       file handed to the external command, may be null
     * @param settings          connection settings for auto-resolution
     * @param remoteSize        size of remote file
     * @param localSize         size of local file
     * @param verifyCode        verification code for the file pair
     * @return the resolution result containing the state and resolved code
     */
    public static Resolution resolveTargetFile(QueueItem item,
                                               int presetCode,
                                               boolean recursive,
                                               File archiveFile,
                                               ConnectionSettings settings,
                                               long remoteSize,
                                               long localSize,
                                               int verifyCode) {
        // A preset code is returned unchanged as NOT_ASKED. No history entry, external command or
        // dialog happens then.
        if (presetCode != 0) {
            return new Resolution(Resolution.NOT_ASKED, presetCode);
        }

        // Enter the information into the combobox history
        if (Settings.getInstance().rememberHistory && !Settings.getInstance().settingTable[0][2].trim().equals("")) {
            ComboHistory.add(Settings.getInstance().settingTable[0][2]);
        }

        // The external command runs before the dialog. A blank command is skipped, and a failure
        // is only logged, so the dialog still appears.
        if (archiveFile != null && Settings.getInstance().runExternalCommand) {
            String command = Settings.getInstance().settingTable[1][2].trim();

            if (!command.equals("")) {
                String cmdDir = Settings.getInstance().settingTable[2][2].trim();
                try {
                    Browser.execute(command, cmdDir, null, new File[] { archiveFile });
                } catch (IOException ioe) {
                    if (AppContext.getInstance().getLogger(null) != null) {
                        AppContext.getInstance().getLogger(null).error("Failed to execute: " + command);
                    }
                }
            }
        }

        // Ask the user how to resolve the conflict
        ConflictResolutionDialog resolutionDlg = ConflictResolutionDialog.showForItem(item, false);
        // Dialog result 2 means CANCELLED, with code 0.
        if (resolutionDlg.result == 2) {
            return new Resolution(Resolution.CANCELLED, 0);
        }

        // An "All" answer only stores itself for the site: it decides this file too.
        if (resolutionDlg.action == -1) {
            resolutionDlg.applyResolution();
        }
        int resolveCode = resolutionDlg.action;

        // If not resolved yet, try automatic resolution
        if (resolveCode == -1) {
            resolveCode = settings.resolve(AppContext.createContext(remoteSize, localSize), verifyCode);

            // A 0 from the settings is logged but still returned as RESOLVED with code 0.
            if (resolveCode == 0) {
                Logger.logUnresolved();
            }
        }

        return new Resolution(Resolution.RESOLVED, resolveCode);
    }

    /**
     * Convenience wrapper for action code mapping used in the current code.
     */
    public static int mapActionCode(int code, boolean recursive) {
        return mapSkipCode(code, recursive);
    }
}
