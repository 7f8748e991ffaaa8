/*
 * Saves a queue model to a stream as a magic header followed by one protobuf snapshot, and
 * rebuilds the model from such a stream. On write, every registry task and then every list item is
 * turned into a ProtoTask holding a status, source and target paths, and an extension. That
 * extension carries shared base fields plus either parent-task data or a single kind-specific
 * message. On read, the header is checked, the message is parsed, and each task is rebuilt, filled
 * from its extension and either registered as a parent or linked to its parent by id and appended
 * to the item list. Paired FromCode/ToCode helpers turn short codes into protobuf enum kinds and
 * back. Many default values are left out on write, so on read the new object keeps its own default
 * for them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import unnamed.QueueProto.ProtoByteRange;
import unnamed.QueueProto.ProtoDate;
import unnamed.QueueProto.ProtoDownloadTask;
import unnamed.QueueProto.ProtoExtension;
import unnamed.QueueProto.ProtoExtensionType;
import unnamed.QueueProto.ProtoFileType;
import unnamed.QueueProto.ProtoGlacierJobStatus;
import unnamed.QueueProto.ProtoGlacierTask;
import unnamed.QueueProto.ProtoInheritance;
import unnamed.QueueProto.ProtoInt;
import unnamed.QueueProto.ProtoLabel;
import unnamed.QueueProto.ProtoLastModifiedInterval;
import unnamed.QueueProto.ProtoLong;
import unnamed.QueueProto.ProtoMirrorType;
import unnamed.QueueProto.ProtoMultiUploadStep;
import unnamed.QueueProto.ProtoNamePair;
import unnamed.QueueProto.ProtoOverwriteRule;
import unnamed.QueueProto.ProtoParentTask;
import unnamed.QueueProto.ProtoPath;
import unnamed.QueueProto.ProtoPermission;
import unnamed.QueueProto.ProtoPropertyMap;
import unnamed.QueueProto.ProtoPropertyMaps;
import unnamed.QueueProto.ProtoRetrievalTier;
import unnamed.QueueProto.ProtoSchedule;
import unnamed.QueueProto.ProtoScheduleInterval;
import unnamed.QueueProto.ProtoSiteOptions;
import unnamed.QueueProto.ProtoSnapshot;
import unnamed.QueueProto.ProtoStatus;
import unnamed.QueueProto.ProtoTask;
import unnamed.QueueProto.ProtoTaskBase;
import unnamed.QueueProto.ProtoText;
import unnamed.QueueProto.ProtoTier;
import unnamed.QueueProto.ProtoUploadTask;

public final class QueueSnapshotCodec {
    private static final Log LOG = LogFactory.getLog(QueueSnapshotCodec.class);

    /**
     * Every member is static; the private constructor stops instances from being made.
     */
    private QueueSnapshotCodec() {
    }

    /**
     * Writes the registry tasks first and the list items second, then the magic bytes, then the
     * whole message, and flushes. The stream is not closed, so the caller still owns it.
     */
    public static void writeSnapshot(OutputStream out, SortableTableModel model) throws IOException {
        // readSnapshot never checks this version number; it looks only at the magic bytes and the
        // message content.
        ProtoSnapshot.Builder snapshot = ProtoSnapshot.newBuilder().setVersion(1);

        // Registry tasks go in the task list ahead of the items, so on read every parent is
        // registered before any item looks its parent up by taskId.
        for (QueueItem task : model.taskRegistry.tasks.values()) {
            snapshot.addTask(toProtoTask(task));
        }
        for (int i = 0; i < model.items.size(); i++) {
            snapshot.addItem(toProtoTask(model.items.get(i)));
        }

        // The magic bytes come before the protobuf bytes, and readSnapshot rejects any stream that
        // does not begin with them.
        out.write(SnapshotFormat.MAGIC);
        snapshot.build().writeTo(out);
        out.flush();
    }

    /**
     * Checks the header, parses the message, rebuilds the task list and then the item list through
     * readTask, and finally hands the set of imported parents to the model.
     */
    public static void readSnapshot(InputStream in, SortableTableModel model) throws IOException {
        byte[] magic = new byte[SnapshotFormat.MAGIC.length];
        int off = 0;
        // InputStream.read may return fewer bytes than were asked for, so the loop keeps reading
        // until the header buffer is full or read returns -1 at end of stream.
        while (off < magic.length) {
            int n = in.read(magic, off, magic.length - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        // A stream shorter than the header, or one whose first bytes fail hasMagic, is rejected
        // before any protobuf parsing takes place.
        if (off < magic.length || !SnapshotFormat.hasMagic(magic)) {
            throw new IOException("Invalid or missing queue protobuf magic header");
        }

        // parseFrom reads to the end of the stream, so everything after the header must be exactly
        // one ProtoSnapshot message.
        ProtoSnapshot snapshot = ProtoSnapshot.parseFrom(in);
        if (snapshot == null) {
            throw new IOException("Truncated queue protobuf snapshot");
        }

        // readTask adds each ParentTask it registers to this raw set; the set is not consulted
        // again until the model receives it.
        Set importedIds = new HashSet();
        // The task list must be read before the item list, because readTask on an item looks its
        // parent up in the registry filled by this first loop.
        for (int i = 0; i < snapshot.getTaskList().size(); i++) {
            readTask(snapshot.getTaskList().get(i), model, importedIds);
        }
        for (int i = 0; i < snapshot.getItemList().size(); i++) {
            readTask(snapshot.getItemList().get(i), model, importedIds);
        }
        // This is reached only when every task was read without an exception. A missing parent id
        // throws from readTask and leaves out this step, while the items added before the throw
        // stay in the model.
        model.removeTaskIds(importedIds);
    }

    /**
     * Builds one ProtoTask from a queue item: a coded status, two paths, the transferred count,
     * and the extension that carries every other field.
     */
    private static ProtoTask toProtoTask(QueueItem task) {
        ProtoTask.Builder proto = ProtoTask.newBuilder();
        // statusFromCode loses information, so the status read back can differ from the status
        // saved (see its comment).
        proto.setStatus(statusFromCode(task.status));
        // When both ends are null, both are written as "-3" paths. The sending flag decides
        // whether a zero size goes on the source entry.
        if (task.source == null && task.target == null) {
            proto.setSource(toProtoPath(null, true));
            proto.setTarget(toProtoPath(null, false));
        } else {
            proto.setSource(toProtoPath(task.source, true));
            proto.setTarget(toProtoPath(task.target, false));
        }
        // The transferred count is written in every case. readTask uses 0 when the field is
        // missing.
        proto.setTransferred(task.transferred);
        proto.setExtension(toProtoExtension(task));
        return proto.build();
    }

    /**
     * Turns a node into an account key, a name and, for Account nodes, a size and file type.
     * fromProtoPath undoes this using the same keys.
     */
    private static ProtoPath toProtoPath(FileNode node, boolean sending) {
        ProtoPath.Builder path = ProtoPath.newBuilder();
        // account keys: "-3" no path, "-1" no connection, "-2" cached, "0" not remote
        if (node == null) {
            // fromProtoPath turns "-3" back into null, so a null end is read back as null.
            path.setAccountKey("-3");
            // A single space stands for "no name". fromProtoPath turns a single space into an
            // empty string, so a node whose path is exactly one space is read back with an empty
            // name.
            path.setName(" ");
            if (sending) {
                // Only the source side gets a size, because fromProtoPath reads the size only when
                // sending is true.
                path.setSize(0L);
            }
            return path.build();
        }

        // The order matters. A remote node with no connection is "-1", and a cached node is "-2"
        // even if it is remote.
        if (node.getConnection() == null && node.isRemote()) {
            path.setAccountKey("-1");
        } else if (node.isCached()) {
            path.setAccountKey("-2");
        } else if (node.isRemote() == false) {
            path.setAccountKey("0");
        } else {
            // For a remote, uncached node that has a connection, the key is the connection's own
            // identifier. fromProtoPath resolves any key other than "0", "-2" and "-3" through
            // AppContext.getConnection.
            path.setAccountKey(node.getConnection().getIdentifier());
        }

        path.setName(node.getPath());
        // Size and file type are written only for Account nodes. A file type code of 0, or any
        // code outside 1 to 3, maps to UNKNOWN and is left out; readTask then keeps 0 and does not
        // set the kind. For example, code 2 is written as DIRECTORY and read back as 2.
        if (node instanceof Account) {
            Account account = (Account) node;
            path.setSize(account.getSize());
            ProtoFileType.Kind fileType = fileTypeFromCode(account.getFileTypeCode());
            if (fileType != ProtoFileType.Kind.FTP_FILE_TYPE_UNKNOWN) {
                path.setFileType(fileType);
            }
        }
        return path.build();
    }

    /**
     * The base part is always set. After it comes either the parent part or one kind-specific
     * part, and readTask uses the presence of the parent part to decide whether to build a
     * ParentTask.
     */
    private static ProtoExtension toProtoExtension(QueueItem task) {
        ProtoExtension.Builder ext = ProtoExtension.newBuilder();
        ext.setBase(toProtoTaskBase(task));
        if (task instanceof ParentTask) {
            ext.setParent(toProtoParentTask((ParentTask) task));
        } else {
            buildExtension(ext, task);
        }
        return ext.build();
    }

    private static ProtoTaskBase toProtoTaskBase(QueueItem task) {
        ProtoTaskBase.Builder base = ProtoTaskBase.newBuilder();
        // A kind of 0 or below is not written. On read a missing extension type gives 0, and 0 is
        // what readTask passes to QueueItem.create.
        if (task.kind > 0) {
            base.setExtensionType(extensionFromCode(task.kind));
        }
        // The host name is saved only when the source is a remote Account node. applyTaskBase
        // restores it under the same condition, which is why readTask sets the source before it
        // applies the extension.
        if (task.source != null && task.source.isRemote() && task.source.isAccount()) {
            String hostName = ((Account) task.source).getHostName();
            if (hostName != null) {
                base.setHostName(hostName);
            }
        }
        // The label is saved as its text value and rebuilt by applyTaskBase through
        // FileNode.fromPath.
        if (task.getSourceLabel() != null) {
            base.setSourceLabel(task.getSourceLabel().getTextValue());
        }
        // Only overwrite codes 1..5 are written. Any other code is left out, so the task keeps the
        // overwrite rule it was created with.
        if (task.overwriteRule > 0 && task.overwriteRule <= 5) {
            base.setOverwriteRule(overwriteRuleFromCode(task.overwriteRule));
        }
        // GlacierRestoreOptions tasks never save or restore a tag here; applyTaskBase makes the
        // same exclusion.
        if (!(task instanceof GlacierRestoreOptions) && task.getTag() != null) {
            base.setTag(task.getTag());
        }
        // toProtoSchedule returns null for a rule whose start time and repeat count are both zero
        // or below, and in that case the base carries no schedule at all.
        if (task.getSchedule() != null) {
            ProtoSchedule schedule = toProtoSchedule(task.getSchedule());
            if (schedule != null) {
                base.setSchedule(schedule);
            }
        }
        if (task.getComment() != null) {
            base.setComment(task.getComment());
        }
        // Only a true flag is written, and applyTaskBase only ever sets the flag to true, so an
        // unflagged task keeps its default.
        if (task.isFlagged()) {
            base.setFlagged(true);
        }
        // For a non-parent task, taskId holds the id of the parent it belongs to and is saved as
        // the base parentId. A ParentTask saves its own taskId in ProtoParentTask instead.
        if (task.taskId != null && !(task instanceof ParentTask)) {
            base.setParentId(task.taskId.intValue());
        }
        // Both ends of the byte range are written together, because applyTaskBase throws unless
        // both are present.
        if (task.getByteRange() != null) {
            base.setRange(ProtoByteRange.newBuilder()
                    .setStart(task.getByteRange().start.longValue())
                    .setEnd(task.getByteRange().end.longValue())
                    .build());
        }
        return base.build();
    }

    /**
     * A rule is written only when its start time or its repeat count is positive. For example,
     * startTime 0 with repeatCount 3 is still written, but 0 with 0 gives null.
     */
    private static ProtoSchedule toProtoSchedule(ScheduleRule rule) {
        if (rule.startTime <= 0 && rule.repeatCount <= 0) {
            return null;
        }
        // The present flag is set on every schedule that gets written. fromProtoSchedule builds a
        // rule whenever that flag is there, even if the start time and repeat count read as 0.
        ProtoSchedule.Builder sc = ProtoSchedule.newBuilder().setPresent(true);
        sc.setStartTime(rule.startTime);
        // The repeat count and interval are saved only for enabled rules. A disabled rule reads
        // back with the ScheduleRule defaults for those fields.
        if (rule.enabled) {
            sc.setEnabled(true);
            sc.setRepeatCount(rule.repeatCount);
            ProtoScheduleInterval.Kind interval = intervalFromCode(rule.interval);
            // DAY is left out. For example, interval 2 is written as WEEK and read back as 2,
            // while interval 1 or any unmapped value becomes DAY, is omitted, and leaves the new
            // rule's default in place on read.
            if (interval != ProtoScheduleInterval.Kind.SCHEDULE_INTERVAL_DAY) {
                sc.setInterval(interval);
            }
        }
        return sc.build();
    }

    /**
     * Zero counts and a false expanded flag are left out, and applyParentTask then keeps the new
     * ParentTask's own values. Child ids are written in dependentIds order.
     */
    private static ProtoParentTask toProtoParentTask(ParentTask task) {
        ProtoParentTask.Builder parent = ProtoParentTask.newBuilder();
        if (task.taskId != null) {
            parent.setParentId(task.taskId.intValue());
        }
        if (task.childCount > 0) {
            parent.setChildCount(task.childCount);
        }
        if (task.doneCount > 0) {
            parent.setDoneCount(task.doneCount);
        }
        if (task.expanded) {
            parent.setExpanded(true);
        }
        for (int i = 0; i < task.dependentIds.size(); i++) {
            parent.addChildId(task.dependentIds.get(i).intValue());
        }
        return parent.build();
    }

    private static void buildExtension(ProtoExtension.Builder ext, QueueItem task) {
        // Only the first matching type is written, so at most one kind-specific extension is set
        // per task. A ConfigOptions with null options gets none.
        if (task instanceof ConfigOptions) {
            SyncOptions options = ((ConfigOptions) task).options;
            if (options != null) {
                ext.setSiteOptions(toProtoSiteOptions(options));
            }
        } else if (task instanceof ChmodTask) {
            ext.setPermission(toProtoPermission((ChmodTask) task));
        } else if (task instanceof PropertyMapTask) {
            ext.setPropertyMaps(toProtoPropertyMaps((PropertyMapTask) task));
        } else if (task instanceof CommandOptions) {
            ext.setLabel(toProtoLabel((CommandOptions) task));
        } else if (task instanceof WrappedTask) {
            ext.setDate(toProtoDate((WrappedTask) task));
        } else if (task instanceof UploadTask) {
            ext.setUpload(toProtoUploadTask((UploadTask) task));
        } else if (task instanceof IntTask) {
            ext.setInt(toProtoInt((IntTask) task));
        } else if (task instanceof LongTask) {
            ext.setLong(toProtoLong((LongTask) task));
        } else if (task instanceof DownloadTask) {
            ext.setDownload(toProtoDownloadTask((DownloadTask) task));
        } else if (task instanceof GlacierRestoreOptions) {
            ext.setGlacier(toProtoGlacierTask((GlacierRestoreOptions) task));
        } else if (task instanceof TierTask) {
            ext.setTier(toProtoTier((TierTask) task));
        } else if (task instanceof CategoryOptions) {
            ext.setText(toProtoText((CategoryOptions) task));
        }
    }

    /**
     * When options are null this returns the default instance with no fields set. buildExtension
     * already skips null options, so it does not reach this branch.
     */
    private static ProtoSiteOptions toProtoSiteOptions(SyncOptions options) {
        if (options == null) {
            return ProtoSiteOptions.getDefaultInstance();
        }
        ProtoSiteOptions.Builder siteOptions = ProtoSiteOptions.newBuilder();
        // An empty include or exclude pattern is left out, and on read SyncOptions keeps its own
        // default for it.
        if (options.getIncludePattern() != null && !options.getIncludePattern().equals("")) {
            siteOptions.setIncludePattern(options.getIncludePattern());
        }
        if (options.getExcludePattern() != null && !options.getExcludePattern().equals("")) {
            siteOptions.setExcludePattern(options.getExcludePattern());
        }
        // The scalar options below are written in every case. applySiteOptions reads them with
        // plain getters, so any that are missing come back as protobuf defaults.
        siteOptions.setListCount(options.listCount);
        siteOptions.setListTimeout(options.listTimeout);
        siteOptions.setOverwriteWhenMirror(options.overwriteWhenMirror);
        // Direction codes other than 1 and 2 become BI_DIR, and mirrorToCode turns that back into
        // 0.
        siteOptions.setMirrorType(mirrorFromCode(options.direction));
        siteOptions.setIgnoreDate(options.ignoreDate);
        siteOptions.setCompareContent(options.compareContent);
        siteOptions.setDeleteUnnecessary(options.deleteUnnecessary);
        siteOptions.setIncludeSubDirs(options.includeSubDirs);
        siteOptions.setLastModifiedEnabled(options.lastModifiedEnabled);
        // The last-modified value and interval are written only while that filter is enabled.
        // The reader copies them whenever they are present.
        if (options.lastModifiedEnabled) {
            siteOptions.setLastModifiedValue(options.lastModifiedValue);
            // Unit codes other than 1 and 2 are written as DAY and read back as 0.
            siteOptions.setLastModified(lastModifiedFromCode(options.lastModifiedUnit));
        }
        siteOptions.setFollowSymlinks(options.followSymlinks);
        siteOptions.setCaseSensitive(options.isCaseSensitive());
        siteOptions.setIgnoreFileLock(options.ignoreFileLock);
        siteOptions.setFxpEnabled(options.fxpEnabled);
        siteOptions.setSiteLocal(options.siteLocal);
        return siteOptions.build();
    }

    /**
     * Saves the permission source under one of four fields chosen by its class, together with the
     * recursive flag and the inheritance kind.
     */
    private static ProtoPermission toProtoPermission(ChmodTask task) {
        ProtoPermission.Builder permission = ProtoPermission.newBuilder();
        PermissionSource src = task.permission;
        if (src != null) {
            String name = src.getName();
            // A null or empty name writes no source field at all. applyPermission then finds none
            // and leaves the task's existing permission in place.
            if ((name != null) && name.length() > 0) {
                // PermissionSourceNamed must be tested before PermissionSourceUser. The assignment
                // on the next line compiles only because a named source is also a user source, so
                // reversing the order would save every named source as a user source.
                if (src instanceof PermissionSourceNamed) {
                    permission.setNamed(name);
                    PermissionSourceUser pw = (PermissionSourceNamed) src;
                    if (pw.getUser() != null) {
                        permission.setNamePair(toProtoNamePair(pw.getUser()));
                    }
                } else if (src instanceof PermissionSourceUser) {
                    permission.setUser(name);
                    PermissionSourceUser pw = (PermissionSourceUser) src;
                    if (pw.getUser() != null) {
                        permission.setNamePair(toProtoNamePair(pw.getUser()));
                    }
                } else if (src instanceof PermissionSourceInherit) {
                    // An inherited source saves only its name; there is no name pair for it.
                    permission.setInherit(name);
                } else {
                    permission.setSimple(name);
                }
            }
        }
        if (task.recursive) {
            permission.setRecursive(true);
        }
        // Inheritance codes other than 1 to 4 map to USE_SPECIFIC, which is left out. A missing
        // inheritance field leaves the task's inheritanceType unchanged on read. For example, code
        // 3 is written as SOURCE and read back as 3.
        ProtoInheritance.Kind inheritance = inheritanceFromCode(task.inheritanceType);
        if (inheritance != ProtoInheritance.Kind.PERMISSION_INHERITANCE_USE_SPECIFIC) {
            permission.setInheritance(inheritance);
        }
        return permission.build();
    }

    /**
     * The first name is written in every case; the second is written only when it is non-null.
     * toNamePair fills in a missing second from the first, so a pair (x, null) reads back as (x,
     * x).
     */
    private static ProtoNamePair toProtoNamePair(NamePair pair) {
        ProtoNamePair.Builder names = ProtoNamePair.newBuilder();
        names.setFirst(pair.first);
        if (pair.second != null) {
            names.setSecond(pair.second);
        }
        return names.build();
    }

    /**
     * Each entry becomes one key/value message, in the maps' iteration order. The casts require
     * every key and value to be a String.
     */
    private static ProtoPropertyMaps toProtoPropertyMaps(PropertyMapTask task) {
        ProtoPropertyMaps.Builder maps = ProtoPropertyMaps.newBuilder();
        for (Map.Entry e : task.map1.entrySet()) {
            maps.addMap1(ProtoPropertyMap.newBuilder()
                    .setKey((String) e.getKey())
                    .setValue((String) e.getValue())
                    .build());
        }
        for (Map.Entry e : task.map2.entrySet()) {
            maps.addMap2(ProtoPropertyMap.newBuilder()
                    .setKey((String) e.getKey())
                    .setValue((String) e.getValue())
                    .build());
        }
        if (task.flag) {
            maps.setFlag(true);
        }
        return maps.build();
    }

    private static ProtoLabel toProtoLabel(CommandOptions task) {
        ProtoLabel.Builder label = ProtoLabel.newBuilder();
        // A null or empty command is left out, and applyLabel then keeps the task's existing
        // command.
        if (task.command != null && !task.command.equals("")) {
            label.setCommand(task.command);
        }
        return label.build();
    }

    private static ProtoDate toProtoDate(WrappedTask task) {
        ProtoDate.Builder date = ProtoDate.newBuilder();
        // A null date gives an empty message, and applyDate then leaves the task's date as it was.
        if (task.date != null) {
            date.setTime(task.date.getTime());
        }
        return date.build();
    }

    private static ProtoUploadTask toProtoUploadTask(UploadTask task) {
        ProtoUploadTask.Builder up = ProtoUploadTask.newBuilder();
        // File size, part size and step are always written. Step codes outside 1 to 3 become START
        // and are read back as 0.
        up.setFileSize(task.fileSize);
        up.setPartSize(task.partSize);
        up.setStep(multiUploadStepFromCode(task.step));
        if (task.uploadId != null) {
            up.setUploadId(task.uploadId);
        }
        // A null checksum is written as an empty string so that every later checksum keeps its
        // position. For example, [a, null, c] is written as a, "", c, and applyUploadTask sets
        // index 0 to a and index 2 to c while skipping index 1.
        String[] checksums = task.partChecksums;
        if (checksums != null) {
            for (int i = 0; i < checksums.length; i++) {
                if (checksums[i] != null) {
                    up.addPartChecksum(checksums[i]);
                } else {
                    up.addPartChecksum("");
                }
            }
        }
        return up.build();
    }

    private static ProtoInt toProtoInt(IntTask task) {
        ProtoInt.Builder intValue = ProtoInt.newBuilder();
        // The int value is always written, so applyInt always finds it present in a message built
        // here.
        intValue.setValue(task.value);
        return intValue.build();
    }

    private static ProtoLong toProtoLong(LongTask task) {
        ProtoLong.Builder longValue = ProtoLong.newBuilder();
        // Both longs are always written. applyLong restores the first through setFirst and the
        // second by direct assignment.
        longValue.setFirst(task.first);
        longValue.setSecond(task.second);
        return longValue.build();
    }

    private static ProtoDownloadTask toProtoDownloadTask(DownloadTask task) {
        ProtoDownloadTask.Builder download = ProtoDownloadTask.newBuilder();
        // The download status goes through the same job-status mapping as the glacier task, so
        // codes outside 0 to 5 are saved as NOT_STARTED and read back as 1.
        download.setStatus(glacierJobStatusFromCode(task.status));
        if (task.submittedDate != null) {
            download.setStartTime(task.submittedDate.getTime());
        }
        // The resumable flag is stored in the generic flag field and only when true.
        // applyDownloadTask copies it back whenever it is present.
        if (task.resumable) {
            download.setFlag(true);
        }
        if (task.lastDate != null) {
            download.setEndTime(task.lastDate.getTime());
        }
        // STANDARD, which covers every tier code other than 1 and 2, is left out. A missing tier
        // leaves the task's own tier on read.
        ProtoRetrievalTier.Kind tier = retrievalTierFromCode(task.tier);
        if (tier != ProtoRetrievalTier.Kind.GLACIER_RETRIEVAL_TIER_STANDARD) {
            download.setTier(tier);
        }
        return download.build();
    }

    private static ProtoGlacierTask toProtoGlacierTask(GlacierRestoreOptions task) {
        ProtoGlacierTask.Builder glacier = ProtoGlacierTask.newBuilder();
        glacier.setStatus(glacierJobStatusFromCode(task.state));
        if (task.jobCreatedDate != null) {
            glacier.setJobCreatedDate(task.jobCreatedDate.getTime());
        }
        if (task.lastRetrievalDate != null) {
            glacier.setLastRetrievalDate(task.lastRetrievalDate.getTime());
        }
        // The storage class is written only when it differs from "GLACIER". When the field is
        // missing, applyGlacierTask leaves task.storageClass with the value the new task already
        // has.
        if (!"GLACIER".equals(task.storageClass)) {
            glacier.setStorageClass(task.storageClass);
        }
        ProtoRetrievalTier.Kind tier = retrievalTierFromCode(task.tier);
        if (tier != ProtoRetrievalTier.Kind.GLACIER_RETRIEVAL_TIER_STANDARD) {
            glacier.setTier(tier);
        }
        // Retention days are always written. applyGlacierTask applies only positive values, so 0
        // or a negative value leaves the task's own setting.
        glacier.setRetentionDays(task.retentionDays);
        if (task.jobId != null) {
            glacier.setJobId(task.jobId);
        }
        if (task.skipRestored) {
            glacier.setSkipRestored(true);
        }
        if (task.fxpEnabled) {
            glacier.setFxpEnabled(true);
        }
        return glacier.build();
    }

    private static ProtoTier toProtoTier(TierTask task) {
        ProtoTier.Builder tier = ProtoTier.newBuilder();
        // A TierTask reuses the retrieval-tier mapping. As with the other tiers, STANDARD is left
        // out and reads back through the task's default.
        ProtoRetrievalTier.Kind value = retrievalTierFromCode(task.tierCode);
        if (value != ProtoRetrievalTier.Kind.GLACIER_RETRIEVAL_TIER_STANDARD) {
            tier.setTier(value);
        }
        return tier.build();
    }

    private static ProtoText toProtoText(CategoryOptions task) {
        ProtoText.Builder text = ProtoText.newBuilder();
        // A null category is left out, and applyText keeps the task's existing category.
        if (task.category != null) {
            text.setCategory(task.category);
        }
        return text.build();
    }

    /**
     * Rebuilds one task from its message and then registers it as a parent or appends it to the
     * item list. A non-parent whose parent id cannot be found throws IOException.
     */
    private static void readTask(ProtoTask st, SortableTableModel model, Set importedIds) throws IOException {
        // The file type is taken only from the source path; the target is always built with type
        // 0.
        short fileType = 0;
        if (st.hasSource() && st.getSource().hasFileType()) {
            fileType = fileTypeToCode(st.getSource().getFileType());
        }
        boolean valid = true;
        short status = statusToCode(st.getStatus());

        ProtoPath sourcePath = st.hasSource() ? st.getSource() : null;
        FileEntry source = fromProtoPath(sourcePath, fileType, true);
        // A source Account whose connection identifier is "-1" makes the task failed, whatever
        // status was stored and even if that status was finished.
        if (source instanceof Account) {
            ConnectionInfo conn = (ConnectionInfo) source.getConnection();
            if (conn != null && conn.getIdentifier().equals("-1")) {
                status = QueueItem.STATUS_FAILED;
            }
        }
        ProtoPath targetPath = st.hasTarget() ? st.getTarget() : null;
        // The target is built with sending false, so fromProtoPath gives it no kind and no size.
        FileEntry target = fromProtoPath(targetPath, (short) 0, false);
        if (target != null && target.getConnection() != null
                && target.getConnection().getIdentifier().equals("-1")) {
            valid = false;
        }
        long transferred = st.hasTransferred() ? st.getTransferred() : 0L;
        // The presence of the parent part makes this a ParentTask. Otherwise the base extension
        // type, or 0 when it is missing, picks the class through QueueItem.create.
        boolean isParent = st.hasExtension() && st.getExtension().hasParent();
        QueueItem task;
        if (isParent) {
            task = new ParentTask();
        } else {
            short extensionType = 0;
            if (st.hasExtension() && st.getExtension().hasBase() && st.getExtension().getBase().hasExtensionType()) {
                extensionType = extensionToCode(st.getExtension().getBase().getExtensionType());
            }
            task = QueueItem.create(extensionType);
        }
        // These fields are set before applyExtension runs, because applyTaskBase reads task.source
        // to decide whether to restore the host name.
        task.status = status;
        task.source = source;
        task.target = target;
        task.setTransferred(transferred);
        if (st.hasExtension()) {
            applyExtension(task, st.getExtension());
        }
        // Parent tasks go only into the registry and the imported-id set, never into the item
        // list. Their children are linked to them later, through taskId.
        if (task instanceof ParentTask) {
            model.taskRegistry.register((ParentTask) task);
            importedIds.add(task);
            return;
        }
        // The id in the message may have been reassigned when parents were registered. For
        // example, if idRemap maps 7 to 12, the child's taskId becomes 12 and the parent is looked
        // up under 12.
        if (task.taskId != null) {
            Hashtable remapped = model.taskRegistry.idRemap;
            Integer id = (Integer) remapped.get(task.taskId);
            if (id != null) {
                task.taskId = id;
            }
            ParentTask parent = (ParentTask) model.taskRegistry.tasks.get(task.taskId);
            if (parent == null) {
                throw new IOException("Queue file references missing task id: " + task.taskId);
            }
            // Each child found in the snapshot adds one to its parent's dependencyCount, so a
            // parent with three children in the item list ends with three more than it started
            // with.
            parent.dependencyCount++;
        }
        // A target whose connection identifier is "-1" fails the task, which is status 4, the code
        // statusToCode gives STATUS_FAIL. Finished tasks are left alone, and so are extension
        // types 7, 9 and 10, which extensionFromCode maps to chmod, metadata and send command. The
        // check uses kind as set by applyExtension, not the value passed to create.
        if (!valid && !task.isTerminal() && task.kind != 7
                && task.kind != 9
                && task.kind != 10) {
            task.status = QueueItem.STATUS_FAILED;
        }
        // Only non-parent tasks reach the item list, and they are added in the order they appear
        // in the snapshot.
        model.items.add(task);
    }

    /**
     * Turns a saved path back into a node. Key "0" gives a local FileNode, key "-2" gives a
     * CachedNode, and any other key gives an Account on the connection that AppContext returns for
     * that key.
     */
    private static FileEntry fromProtoPath(ProtoPath path, short fileType, boolean sending) throws IOException {
        // A missing path, a missing key or the key "-3" all give null, which matches how
        // toProtoPath writes a null node.
        if (path == null || !path.hasAccountKey() || path.getAccountKey().equals("-3")) {
            return null;
        }
        String key = path.getAccountKey();
        String name;
        if (path.hasName()) {
            name = path.getName();
        } else {
            name = " ";
        }
        // The single-space placeholder, whether written for a null node or filled in above for a
        // missing name, becomes an empty name.
        if (name.equals(" ")) {
            name = "";
        }
        FileEntry node;
        if (key.equals("0")) {
            node = FileNode.fromPath(name);
        } else if (key.equals("-2")) {
            node = CachedNode.of(name);
        } else {
            ConnectionInfo conn = AppContext.getInstance().getConnection(key);
            Account act = Account.of(conn, name);
            // Kind and size are applied only on the source side. A zero file type or a missing
            // size leaves the Account's own values.
            if (sending && fileType != 0) {
                act.setKind(fileType);
            }
            if (sending && path.hasSize()) {
                act.setSize(path.getSize());
            }
            node = act;
        }
        return node;
    }

    /**
     * The base part is applied first, so kind, source-related fields and taskId are already set.
     * For a ParentTask, a parentId in the parent part then overwrites any taskId taken from the
     * base.
     */
    private static void applyExtension(QueueItem task, ProtoExtension ext) throws IOException {
        if (ext.hasBase()) {
            applyTaskBase(task, ext.getBase());
        }
        if (ext.hasParent() && task instanceof ParentTask) {
            applyParentTask((ParentTask) task, ext.getParent());
        }
        // Kind-specific parts are never applied to a ParentTask, which matches the write side:
        // toProtoExtension writes either the parent part or a kind-specific part, never both.
        if (!(task instanceof ParentTask)) {
            applyExtensionByType(task, ext);
        }
    }

    /**
     * Each field is applied only when present. Anything missing keeps the value given by the
     * constructor or by QueueItem.create.
     */
    private static void applyTaskBase(QueueItem task, ProtoTaskBase base) throws IOException {
        if (base.hasExtensionType()) {
            // For non-parents this matches the value already passed to QueueItem.create.
            // readTask's failure check relies on kind as set here.
            task.kind = extensionToCode(base.getExtensionType());
        }
        // This works only because readTask assigns task.source before calling applyExtension.
        if (base.hasHostName() && task.source != null && task.source.isRemote() && task.source.isAccount()) {
            ((Account) task.source).setHostName(base.getHostName());
        }
        if (base.hasSourceLabel()) {
            task.setSourceLabel(FileNode.fromPath(base.getSourceLabel()));
        }
        if (base.hasOverwriteRule()) {
            task.overwriteRule = overwriteRuleToCode(base.getOverwriteRule());
        }
        if (base.hasTag() && !(task instanceof GlacierRestoreOptions)) {
            task.setTag(base.getTag());
        }
        if (base.hasSchedule()) {
            ScheduleRule schedule = fromProtoSchedule(base.getSchedule());
            if (schedule != null) {
                task.setSchedule(schedule);
            }
        }
        if (base.hasComment()) {
            task.setComment(base.getComment());
        }
        if (base.hasFlagged() && base.getFlagged()) {
            task.setFlagged(true);
        }
        // For a non-parent this is the parent link that readTask later remaps and resolves through
        // the registry.
        if (base.hasParentId()) {
            task.taskId = base.getParentId();
        }
        if (base.hasRange()) {
            ProtoByteRange r = base.getRange();
            // A range with only one end is rejected, and the whole read stops with an IOException.
            if (!r.hasStart() || !r.hasEnd()) {
                throw new IOException("Invalid partial-download range in queue snapshot");
            }
            task.setByteRange(new ByteRange(r.getStart(), r.getEnd()));
        }
    }

    /**
     * Returns null only when the present flag is missing and neither the start time nor the repeat
     * count is positive. Any field that is missing keeps the ScheduleRule default.
     */
    private static ScheduleRule fromProtoSchedule(ProtoSchedule sc) {
        if (!sc.hasPresent() && sc.getStartTime() <= 0 && sc.getRepeatCount() <= 0) {
            return null;
        }
        ScheduleRule schedule = new ScheduleRule();
        if (sc.hasStartTime()) {
            schedule.startTime = sc.getStartTime();
        }
        if (sc.hasRepeatCount()) {
            schedule.repeatCount = sc.getRepeatCount();
        }
        if (sc.hasEnabled()) {
            schedule.enabled = sc.getEnabled();
        }
        if (sc.hasInterval()) {
            schedule.interval = intervalToCode(sc.getInterval());
        }
        return schedule;
    }

    /**
     * Missing counts and a missing expanded flag keep the task's own values. Child ids are
     * appended in order, and duplicates are skipped, so a list of 4, 4, 9 gives dependentIds 4, 9.
     */
    private static void applyParentTask(ParentTask task, ProtoParentTask parent) {
        if (parent.hasParentId()) {
            task.taskId = parent.getParentId();
        }
        if (parent.hasChildCount()) {
            task.childCount = parent.getChildCount();
        }
        if (parent.hasDoneCount()) {
            task.doneCount = parent.getDoneCount();
        }
        if (parent.hasExpanded()) {
            task.expanded = parent.getExpanded();
        }
        for (int i = 0; i < parent.getChildIdCount(); i++) {
            Integer child = parent.getChildId(i);
            if (!task.dependentIds.contains(child)) {
                task.dependentIds.add(child);
            }
        }
    }

    /**
     * Each cast assumes QueueItem.create built the class that matches the extension kind stored. A
     * snapshot whose kind and extension type disagree throws ClassCastException here.
     */
    private static void applyExtensionByType(QueueItem task, ProtoExtension ext) {
        // KIND_NOT_SET, and any kind not listed, leaves the task exactly as applyTaskBase left it.
        switch (ext.getKindCase()) {
            case SITE_OPTIONS:
                applySiteOptions((ConfigOptions) task, ext.getSiteOptions());
                break;
            case PERMISSION:
                applyPermission((ChmodTask) task, ext.getPermission());
                break;
            case PROPERTY_MAPS:
                applyPropertyMaps((PropertyMapTask) task, ext.getPropertyMaps());
                break;
            case LABEL:
                applyLabel((CommandOptions) task, ext.getLabel());
                break;
            case DATE:
                applyDate((WrappedTask) task, ext.getDate());
                break;
            case UPLOAD:
                applyUploadTask((UploadTask) task, ext.getUpload());
                break;
            case INT:
                applyInt((IntTask) task, ext.getInt());
                break;
            case LONG:
                applyLong((LongTask) task, ext.getLong());
                break;
            case DOWNLOAD:
                applyDownloadTask((DownloadTask) task, ext.getDownload());
                break;
            case GLACIER:
                applyGlacierTask((GlacierRestoreOptions) task, ext.getGlacier());
                break;
            case TIER:
                applyTier((TierTask) task, ext.getTier());
                break;
            case TEXT:
                applyText((CategoryOptions) task, ext.getText());
                break;
            case KIND_NOT_SET:
            default:
                break;
        }
    }

    /**
     * Builds a new SyncOptions and replaces task.options with it, so no option set earlier on the
     * task survives.
     */
    private static void applySiteOptions(ConfigOptions task, ProtoSiteOptions p) {
        SyncOptions options = new SyncOptions();
        // The patterns are set only when present, so a pattern left out on write keeps the
        // SyncOptions default.
        if (p.hasIncludePattern()) {
            options.setIncludePattern(p.getIncludePattern());
        }
        if (p.hasExcludePattern()) {
            options.setExcludePattern(p.getExcludePattern());
        }
        options.listCount = p.getListCount();
        options.listTimeout = p.getListTimeout();
        options.overwriteWhenMirror = p.getOverwriteWhenMirror();
        options.setMirrorDirection(mirrorToCode(p.getMirrorType()));
        options.ignoreDate = p.getIgnoreDate();
        options.compareContent = p.getCompareContent();
        options.deleteUnnecessary = p.getDeleteUnnecessary();
        options.includeSubDirs = p.getIncludeSubDirs();
        options.lastModifiedEnabled = p.getLastModifiedEnabled();
        // The last-modified value and unit are present only when the filter was enabled on write.
        // Otherwise they keep the SyncOptions defaults.
        if (p.hasLastModifiedValue()) {
            options.lastModifiedValue = p.getLastModifiedValue();
        }
        if (p.hasLastModified()) {
            options.lastModifiedUnit = lastModifiedToCode(p.getLastModified());
        }
        options.followSymlinks = p.getFollowSymlinks();
        options.setCaseSensitive(p.getCaseSensitive());
        options.ignoreFileLock = p.getIgnoreFileLock();
        options.fxpEnabled = p.getFxpEnabled();
        options.siteLocal = p.getSiteLocal();
        task.options = options;
    }

    /**
     * Checks simple, user, named and inherit in that order and uses only the first one present.
     * When none is present, the task keeps its existing permission.
     */
    private static void applyPermission(ChmodTask task, ProtoPermission p) {
        PermissionSource src = null;
        if (p.hasSimple()) {
            src = PermissionSourceBasic.create();
            src.setName(p.getSimple());
        } else if (p.hasUser()) {
            PermissionSourceUser su = PermissionSourceUser.create();
            if (p.hasNamePair()) {
                su.setUser(toNamePair(p.getNamePair()));
            }
            src = su;
            su.setName(p.getUser());
        } else if (p.hasNamed()) {
            PermissionSourceNamed sn = PermissionSourceNamed.create();
            if (p.hasNamePair()) {
                sn.setUser(toNamePair(p.getNamePair()));
            }
            src = sn;
            sn.setName(p.getNamed());
        } else if (p.hasInherit()) {
            src = PermissionSourceInherit.create();
            PermissionSourceInherit si = (PermissionSourceInherit) src;
            si.setName(p.getInherit());
        }
        if (src != null) {
            task.permission = src;
        }
        // Recursive is written only when true, so a missing field leaves the task's own value.
        if (p.hasRecursive()) {
            task.recursive = p.getRecursive();
        }
        if (p.hasInheritance()) {
            // When the field is missing, the task's inheritanceType is left unchanged, and it is
            // not reset to 5.
            task.inheritanceType = inheritanceToCode(p.getInheritance());
        }
    }

    /**
     * A missing first name gives null. A missing second name copies the first, and that copy is
     * null too when both are missing.
     */
    private static NamePair toNamePair(ProtoNamePair p) {
        String first = p.hasFirst() ? p.getFirst() : null;
        String second = p.hasSecond() ? p.getSecond() : first;
        return new NamePair(first, second);
    }

    /**
     * Entries are added to the task's existing maps instead of replacing them, and a repeated key
     * keeps the value read last.
     */
    private static void applyPropertyMaps(PropertyMapTask task, ProtoPropertyMaps p) {
        for (int i = 0; i < p.getMap1Count(); i++) {
            ProtoPropertyMap m = p.getMap1(i);
            task.map1.put(m.getKey(), m.getValue());
        }
        for (int i = 0; i < p.getMap2Count(); i++) {
            ProtoPropertyMap m = p.getMap2(i);
            task.map2.put(m.getKey(), m.getValue());
        }
        if (p.hasFlag()) {
            task.flag = p.getFlag();
        }
    }

    private static void applyLabel(CommandOptions task, ProtoLabel p) {
        if (p.hasCommand()) {
            task.command = p.getCommand();
        }
    }

    private static void applyDate(WrappedTask task, ProtoDate p) {
        if (p.hasTime()) {
            task.date = new Date(p.getTime());
        }
    }

    /**
     * Only fields that are present are applied. File size goes through setFileSize, while part
     * size, step and upload id are assigned directly.
     */
    private static void applyUploadTask(UploadTask task, ProtoUploadTask p) {
        if (p.hasFileSize()) {
            task.setFileSize(p.getFileSize());
        }
        if (p.hasPartSize()) {
            task.partSize = p.getPartSize();
        }
        if (p.hasStep()) {
            task.step = multiUploadStepToCode(p.getStep());
        }
        if (p.hasUploadId()) {
            task.uploadId = p.getUploadId();
        }
        // Empty entries mark checksums that were null on write and are skipped. The index passed
        // is the entry's position in the list, so the checksums after them keep their places.
        for (int i = 0; i < p.getPartChecksumCount(); i++) {
            String checksum = p.getPartChecksum(i);
            if (checksum != null && checksum.length() > 0) {
                task.setPartChecksum(checksum, i);
            }
        }
    }

    private static void applyInt(IntTask task, ProtoInt p) {
        if (p.hasValue()) {
            task.value = p.getValue();
        }
    }

    private static void applyLong(LongTask task, ProtoLong p) {
        if (p.hasFirst()) {
            task.setFirst(p.getFirst());
        }
        if (p.hasSecond()) {
            task.second = p.getSecond();
        }
    }

    /**
     * Each date is rebuilt from its stored milliseconds. resetPooling runs after the fields are
     * applied, whether or not any field was present.
     */
    private static void applyDownloadTask(DownloadTask task, ProtoDownloadTask p) {
        if (p.hasStatus()) {
            task.status = glacierJobStatusToCode(p.getStatus());
        }
        if (p.hasStartTime()) {
            task.submittedDate = new Date(p.getStartTime());
        }
        if (p.hasFlag()) {
            task.resumable = p.getFlag();
        }
        if (p.hasEndTime()) {
            task.lastDate = new Date(p.getEndTime());
        }
        if (p.hasTier()) {
            task.tier = retrievalTierToCode(p.getTier());
        }
        task.resetPooling();
    }

    /**
     * Fields are applied only when present, and the dates are rebuilt from stored milliseconds.
     */
    private static void applyGlacierTask(GlacierRestoreOptions task, ProtoGlacierTask p) {
        if (p.hasStatus()) {
            task.state = glacierJobStatusToCode(p.getStatus());
        }
        if (p.hasJobCreatedDate()) {
            task.jobCreatedDate = new Date(p.getJobCreatedDate());
        }
        if (p.hasLastRetrievalDate()) {
            task.lastRetrievalDate = new Date(p.getLastRetrievalDate());
        }
        if (p.hasStorageClass()) {
            task.storageClass = p.getStorageClass();
        }
        if (p.hasTier()) {
            task.tier = retrievalTierToCode(p.getTier());
        }
        // Only positive retention values replace the task's own value through setRetentionDays.
        if (p.hasRetentionDays() && p.getRetentionDays() > 0) {
            task.setRetentionDays(p.getRetentionDays());
        }
        if (p.hasJobId()) {
            task.jobId = p.getJobId();
        }
        if (p.hasSkipRestored()) {
            task.skipRestored = p.getSkipRestored();
        }
        if (p.hasFxpEnabled()) {
            task.fxpEnabled = p.getFxpEnabled();
        }
    }

    private static void applyTier(TierTask task, ProtoTier p) {
        if (p.hasTier()) {
            // A tier that was left out because it was STANDARD keeps the task's default tierCode.
            task.tierCode = retrievalTierToCode(p.getTier());
        }
    }

    private static void applyText(CategoryOptions task, ProtoText p) {
        if (p.hasCategory()) {
            task.category = p.getCategory();
        }
    }

    /**
     * Codes 1, 2 and 5 become QUEUING, which reads back as 2, so codes 1 and 5 do not survive a
     * round trip. Every code other than 1, 2, 5 and 6 is saved as FAIL and reads back as 4.
     */
    private static ProtoStatus.Kind statusFromCode(short status) {
        switch (status) {
            case QueueItem.STATUS_RUNNING:
                return ProtoStatus.Kind.STATUS_QUEUING;
            case QueueItem.STATUS_QUEUED:
                return ProtoStatus.Kind.STATUS_QUEUING;
            case QueueItem.STATUS_NEW:
                return ProtoStatus.Kind.STATUS_QUEUING;
            case QueueItem.STATUS_FAILED:
                return ProtoStatus.Kind.STATUS_FAIL;
            case QueueItem.STATUS_SUCCESS:
                return ProtoStatus.Kind.STATUS_SUCCESS;
            default:
                return ProtoStatus.Kind.STATUS_FAIL;
        }
    }

    /**
     * TRANSFERING is read as queued, the same as QUEUING. A null kind and any unlisted kind both
     * give failed.
     */
    private static short statusToCode(ProtoStatus.Kind s) {
        if (s == null) {
            return QueueItem.STATUS_FAILED;
        }
        switch (s) {
            case STATUS_QUEUING:
                return QueueItem.STATUS_QUEUED;
            case STATUS_FAIL:
                return QueueItem.STATUS_FAILED;
            case STATUS_SUCCESS:
                return QueueItem.STATUS_SUCCESS;
            case STATUS_TRANSFERING:
                return QueueItem.STATUS_QUEUED;
            default:
                return QueueItem.STATUS_FAILED;
        }
    }

    /**
     * Codes 1 to 3 map one to one. Every other code becomes UNKNOWN, which toProtoPath leaves out.
     */
    private static ProtoFileType.Kind fileTypeFromCode(short code) {
        switch (code) {
            case 1:
                return ProtoFileType.Kind.FTP_FILE_TYPE_FILE;
            case 2:
                return ProtoFileType.Kind.FTP_FILE_TYPE_DIRECTORY;
            case 3:
                return ProtoFileType.Kind.FTP_FILE_TYPE_LINK;
            default:
                return ProtoFileType.Kind.FTP_FILE_TYPE_UNKNOWN;
        }
    }

    /**
     * A null kind and UNKNOWN both give 0, the value readTask starts from when the source has no
     * file type.
     */
    private static short fileTypeToCode(ProtoFileType.Kind t) {
        if (t == null) {
            return 0;
        }
        switch (t) {
            case FTP_FILE_TYPE_FILE:
                return 1;
            case FTP_FILE_TYPE_DIRECTORY:
                return 2;
            case FTP_FILE_TYPE_LINK:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Only codes 1 to 5 reach this method, because toProtoTaskBase checks the range first, so the
     * USE_DEFAULT result is not written from there.
     */
    private static ProtoOverwriteRule.Kind overwriteRuleFromCode(short code) {
        switch (code) {
            case 1:
                return ProtoOverwriteRule.Kind.OVERWRITE_RULE_OVERWRITE;
            case 2:
                return ProtoOverwriteRule.Kind.OVERWRITE_RULE_SKIP;
            case 3:
                return ProtoOverwriteRule.Kind.OVERWRITE_RULE_RESUME;
            case 4:
                return ProtoOverwriteRule.Kind.OVERWRITE_RULE_RENAME;
            case 5:
                return ProtoOverwriteRule.Kind.OVERWRITE_RULE_OVERWRITE_ONCE;
            default:
                return ProtoOverwriteRule.Kind.OVERWRITE_RULE_USE_DEFAULT;
        }
    }

    /**
     * USE_DEFAULT, any unlisted kind and null all read back as 0.
     */
    private static short overwriteRuleToCode(ProtoOverwriteRule.Kind r) {
        if (r == null) {
            return 0;
        }
        switch (r) {
            case OVERWRITE_RULE_OVERWRITE:
                return 1;
            case OVERWRITE_RULE_SKIP:
                return 2;
            case OVERWRITE_RULE_RESUME:
                return 3;
            case OVERWRITE_RULE_RENAME:
                return 4;
            case OVERWRITE_RULE_OVERWRITE_ONCE:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Codes 1 to 19 map one to one with extensionToCode. Any other positive kind is written as
     * UNKNOWN and read back as 0, so for example a kind of 25 is rebuilt through
     * QueueItem.create(0).
     */
    private static ProtoExtensionType.Kind extensionFromCode(short code) {
        switch (code) {
            case 1:
                return ProtoExtensionType.Kind.EXTENSION_SYNC;
            case 2:
                return ProtoExtensionType.Kind.EXTENSION_TYPE_DELETE;
            case 3:
                return ProtoExtensionType.Kind.EXTENSION_TYPE_VIEW;
            case 4:
                return ProtoExtensionType.Kind.EXTENSION_TYPE_EDIT;
            case 5:
                return ProtoExtensionType.Kind.EXTENSION_SITES_BACKUP;
            case 6:
                return ProtoExtensionType.Kind.EXTENSION_TYPE_DIFF;
            case 7:
                return ProtoExtensionType.Kind.EXTENSION_TYPE_CHMOD;
            case 8:
                return ProtoExtensionType.Kind.EXTENSION_TYPE_MOVE_TO;
            case 9:
                return ProtoExtensionType.Kind.EXTENSION_METADATA;
            case 10:
                return ProtoExtensionType.Kind.EXTENSION_SEND_COMMAND;
            case 11:
                return ProtoExtensionType.Kind.EXTENSION_MFMT;
            case 12:
                return ProtoExtensionType.Kind.EXTENSION_MULTI_UPLOAD_CHILD;
            case 13:
                return ProtoExtensionType.Kind.EXTENSION_MULTI_UPLOAD_PARENT;
            case 14:
                return ProtoExtensionType.Kind.EXTENSION_GLACIER_DOWNLOAD;
            case 15:
                return ProtoExtensionType.Kind.EXTENSION_COMPUTE_CHECKSUM;
            case 16:
                return ProtoExtensionType.Kind.EXTENSION_LOCAL_FXP;
            case 17:
                return ProtoExtensionType.Kind.EXTENSION_MULTI_DOWNLOAD_PARENT;
            case 18:
                return ProtoExtensionType.Kind.EXTENSION_TYPE_MKDIR;
            case 19:
                return ProtoExtensionType.Kind.EXTENSION_RESTORE_OBJECT;
            default:
                return ProtoExtensionType.Kind.EXTENSION_TYPE_UNKNOWN;
        }
    }

    /**
     * A null kind and an unlisted kind give 0, the same code used when no extension type is
     * present.
     */
    private static short extensionToCode(ProtoExtensionType.Kind t) {
        if (t == null) {
            return 0;
        }
        switch (t) {
            case EXTENSION_SYNC:
                return 1;
            case EXTENSION_TYPE_DELETE:
                return 2;
            case EXTENSION_TYPE_VIEW:
                return 3;
            case EXTENSION_TYPE_EDIT:
                return 4;
            case EXTENSION_SITES_BACKUP:
                return 5;
            case EXTENSION_TYPE_DIFF:
                return 6;
            case EXTENSION_TYPE_CHMOD:
                return 7;
            case EXTENSION_TYPE_MOVE_TO:
                return 8;
            case EXTENSION_METADATA:
                return 9;
            case EXTENSION_SEND_COMMAND:
                return 10;
            case EXTENSION_MFMT:
                return 11;
            case EXTENSION_MULTI_UPLOAD_CHILD:
                return 12;
            case EXTENSION_MULTI_UPLOAD_PARENT:
                return 13;
            case EXTENSION_GLACIER_DOWNLOAD:
                return 14;
            case EXTENSION_COMPUTE_CHECKSUM:
                return 15;
            case EXTENSION_LOCAL_FXP:
                return 16;
            case EXTENSION_MULTI_DOWNLOAD_PARENT:
                return 17;
            case EXTENSION_TYPE_MKDIR:
                return 18;
            case EXTENSION_RESTORE_OBJECT:
                return 19;
            default:
                return 0;
        }
    }

    /**
     * The named intervals are -1, 0, 2, 3 and 4; every other value, 1 included, becomes DAY.
     * Because toProtoSchedule leaves DAY out, a rule with interval 7 reads back with the
     * ScheduleRule default.
     */
    private static ProtoScheduleInterval.Kind intervalFromCode(int interval) {
        switch (interval) {
            case -1:
                return ProtoScheduleInterval.Kind.SCHEDULE_INTERVAL_MINUTE;
            case 0:
                return ProtoScheduleInterval.Kind.SCHEDULE_INTERVAL_HOUR;
            case 2:
                return ProtoScheduleInterval.Kind.SCHEDULE_INTERVAL_WEEK;
            case 3:
                return ProtoScheduleInterval.Kind.SCHEDULE_INTERVAL_MONTH;
            case 4:
                return ProtoScheduleInterval.Kind.SCHEDULE_INTERVAL_YEAR;
            default:
                return ProtoScheduleInterval.Kind.SCHEDULE_INTERVAL_DAY;
        }
    }

    /**
     * DAY, any unlisted kind and null all give 1.
     */
    private static int intervalToCode(ProtoScheduleInterval.Kind interval) {
        if (interval == null) {
            return 1;
        }
        switch (interval) {
            case SCHEDULE_INTERVAL_MINUTE:
                return -1;
            case SCHEDULE_INTERVAL_HOUR:
                return 0;
            case SCHEDULE_INTERVAL_WEEK:
                return 2;
            case SCHEDULE_INTERVAL_MONTH:
                return 3;
            case SCHEDULE_INTERVAL_YEAR:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Codes 1 and 2 are the two one-way directions. Every other code becomes BI_DIR, which
     * mirrorToCode turns into 0.
     */
    private static ProtoMirrorType.Kind mirrorFromCode(int mirrorCode) {
        switch (mirrorCode) {
            case 1:
                return ProtoMirrorType.Kind.MIRROR_RIGHT_TO_LEFT;
            case 2:
                return ProtoMirrorType.Kind.MIRROR_LEFT_TO_RIGHT;
            default:
                return ProtoMirrorType.Kind.MIRROR_BI_DIR;
        }
    }

    /**
     * BI_DIR, null and any unlisted kind give 0.
     */
    private static int mirrorToCode(ProtoMirrorType.Kind mirror) {
        if (mirror == null) {
            return 0;
        }
        switch (mirror) {
            case MIRROR_RIGHT_TO_LEFT:
                return 1;
            case MIRROR_LEFT_TO_RIGHT:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Codes 1 and 2 are hour and minute. Every other code becomes DAY, which is read back as 0.
     */
    private static ProtoLastModifiedInterval.Kind lastModifiedFromCode(int code) {
        switch (code) {
            case 1:
                return ProtoLastModifiedInterval.Kind.LAST_MODIFIED_INTERVAL_HOUR;
            case 2:
                return ProtoLastModifiedInterval.Kind.LAST_MODIFIED_INTERVAL_MINUTE;
            default:
                return ProtoLastModifiedInterval.Kind.LAST_MODIFIED_INTERVAL_DAY;
        }
    }

    /**
     * DAY, null and any unlisted kind give 0.
     */
    private static int lastModifiedToCode(ProtoLastModifiedInterval.Kind interval) {
        if (interval == null) {
            return 0;
        }
        switch (interval) {
            case LAST_MODIFIED_INTERVAL_HOUR:
                return 1;
            case LAST_MODIFIED_INTERVAL_MINUTE:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Codes 1 to 4 map one to one. Every other code becomes USE_SPECIFIC, which toProtoPermission
     * leaves out.
     */
    private static ProtoInheritance.Kind inheritanceFromCode(short code) {
        switch (code) {
            case 1:
                return ProtoInheritance.Kind.PERMISSION_INHERITANCE_NONE;
            case 2:
                return ProtoInheritance.Kind.PERMISSION_INHERITANCE_PARENT;
            case 3:
                return ProtoInheritance.Kind.PERMISSION_INHERITANCE_SOURCE;
            case 4:
                return ProtoInheritance.Kind.PERMISSION_INHERITANCE_USE_DEFAULT;
            default:
                return ProtoInheritance.Kind.PERMISSION_INHERITANCE_USE_SPECIFIC;
        }
    }

    /**
     * USE_SPECIFIC, UNKNOWN, null and any other kind give 5. This value is used only when the
     * field is present, since applyPermission skips the call when it is missing.
     */
    private static short inheritanceToCode(ProtoInheritance.Kind inheritance) {
        if (inheritance == null) {
            return 5;
        }
        switch (inheritance) {
            case PERMISSION_INHERITANCE_NONE:
                return 1;
            case PERMISSION_INHERITANCE_PARENT:
                return 2;
            case PERMISSION_INHERITANCE_SOURCE:
                return 3;
            case PERMISSION_INHERITANCE_USE_DEFAULT:
                return 4;
            case PERMISSION_INHERITANCE_USE_SPECIFIC:
            case PERMISSION_INHERITANCE_UNKNOWN:
            default:
                return 5;
        }
    }

    /**
     * Codes 1 to 3 map one to one. Every other code becomes START, which reads back as 0.
     */
    private static ProtoMultiUploadStep.Kind multiUploadStepFromCode(short code) {
        switch (code) {
            case 1:
                return ProtoMultiUploadStep.Kind.MULTI_UPLOAD_STEP_UPLOAD_PARTS;
            case 2:
                return ProtoMultiUploadStep.Kind.MULTI_UPLOAD_STEP_COMPLETE;
            case 3:
                return ProtoMultiUploadStep.Kind.MULTI_UPLOAD_STEP_ABORT;
            default:
                return ProtoMultiUploadStep.Kind.MULTI_UPLOAD_STEP_START;
        }
    }

    /**
     * START, null and any unlisted kind give 0.
     */
    private static short multiUploadStepToCode(ProtoMultiUploadStep.Kind step) {
        if (step == null) {
            return 0;
        }
        switch (step) {
            case MULTI_UPLOAD_STEP_UPLOAD_PARTS:
                return 1;
            case MULTI_UPLOAD_STEP_COMPLETE:
                return 2;
            case MULTI_UPLOAD_STEP_ABORT:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Codes 0 to 5 map one to one, and any other code is saved as NOT_STARTED.
     */
    private static ProtoGlacierJobStatus.Kind glacierJobStatusFromCode(short code) {
        switch (code) {
            case 0:
                return ProtoGlacierJobStatus.Kind.GLACIER_JOB_STATUS_UNKNOWN;
            case 1:
                return ProtoGlacierJobStatus.Kind.GLACIER_JOB_STATUS_NOT_STARTED;
            case 2:
                return ProtoGlacierJobStatus.Kind.GLACIER_JOB_STATUS_IN_PROGRESS;
            case 3:
                return ProtoGlacierJobStatus.Kind.GLACIER_JOB_STATUS_SUCCEEDED;
            case 4:
                return ProtoGlacierJobStatus.Kind.GLACIER_JOB_STATUS_FAILED;
            case 5:
                return ProtoGlacierJobStatus.Kind.GLACIER_JOB_STATUS_POOLING;
            default:
                return ProtoGlacierJobStatus.Kind.GLACIER_JOB_STATUS_NOT_STARTED;
        }
    }

    /**
     * Null and any unlisted kind give 1, the NOT_STARTED code, so an out-of-range code written as
     * NOT_STARTED reads back as 1.
     */
    private static short glacierJobStatusToCode(ProtoGlacierJobStatus.Kind status) {
        if (status == null) {
            return 1;
        }
        switch (status) {
            case GLACIER_JOB_STATUS_UNKNOWN:
                return 0;
            case GLACIER_JOB_STATUS_NOT_STARTED:
                return 1;
            case GLACIER_JOB_STATUS_IN_PROGRESS:
                return 2;
            case GLACIER_JOB_STATUS_SUCCEEDED:
                return 3;
            case GLACIER_JOB_STATUS_FAILED:
                return 4;
            case GLACIER_JOB_STATUS_POOLING:
                return 5;
            default:
                return 1;
        }
    }

    /**
     * Codes 1 and 2 are expedited and bulk. Every other code becomes STANDARD, which the writers
     * leave out.
     */
    private static ProtoRetrievalTier.Kind retrievalTierFromCode(short code) {
        switch (code) {
            case 1:
                return ProtoRetrievalTier.Kind.GLACIER_RETRIEVAL_TIER_EXPEDITED;
            case 2:
                return ProtoRetrievalTier.Kind.GLACIER_RETRIEVAL_TIER_BULK;
            default:
                return ProtoRetrievalTier.Kind.GLACIER_RETRIEVAL_TIER_STANDARD;
        }
    }

    /**
     * STANDARD, null and any unlisted kind give 0.
     */
    private static short retrievalTierToCode(ProtoRetrievalTier.Kind tier) {
        if (tier == null) {
            return 0;
        }
        switch (tier) {
            case GLACIER_RETRIEVAL_TIER_EXPEDITED:
                return 1;
            case GLACIER_RETRIEVAL_TIER_BULK:
                return 2;
            default:
                return 0;
        }
    }
}
