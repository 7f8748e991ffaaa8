/*
 * Appends one JSON object per call, as a single line, to an audit file inside the given log
 * directory. The constructor fixes the target file once. Each append builds the record, leaving
 * out any optional field passed as null, then opens the file in append mode, writes the line and
 * closes it again. Nothing stays open between calls.
 */
package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends one JSON line per tool invocation to the audit log file.
 *
 */
public final class AuditLog {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final File logFile;

    public AuditLog(final File logDir) {
        this.logFile = new File(logDir, McpLogFiles.auditLogFileName());
    }

    public final void append(final String tool, final String profile,
            final boolean dryRun, final String manifestFingerprint,
            final Integer taskId, final boolean ok, final String errorCode)
            throws IOException {
        final ObjectNode root = mapper.createObjectNode();
        root.put("timestamp", timestampFormat.format(new Date()));
        root.put("tool", tool);
        // Null optional arguments are left out of the record rather than written as JSON null; the
        // same holds for the fingerprint, task id and error code below.
        if (profile != null) {
            root.put("profile", profile);
        }
        root.put("dry_run", dryRun);
        if (manifestFingerprint != null) {
            root.put("manifest_fingerprint", manifestFingerprint);
        }
        if (taskId != null) {
            root.put("task_id", taskId.intValue());
        }
        root.put("ok", ok);
        if (errorCode != null) {
            root.put("error_code", errorCode);
        }

        BufferedWriter writer = null;
        try {
            // Passing true to FileWriter appends rather than truncates, so earlier records
            // survive. The file is created if it is missing.
            writer = new BufferedWriter(new FileWriter(logFile, true));
            writer.write(mapper.writeValueAsString(root));
            writer.newLine();
        } finally {
            // Closing also flushes the buffered line; an IOException from writing or closing
            // propagates to the caller.
            if (writer != null) {
                writer.close();
            }
        }
    }
}
