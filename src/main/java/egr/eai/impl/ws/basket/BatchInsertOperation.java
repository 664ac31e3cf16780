/*
 * Runs a batch of basket insert tasks (new folders, user articles, text items and pastes from an
 * OBX stream), one job per task, and gathers one result per task. Callers first call addJob for
 * each task in request order, which validates the task and resolves its parent at once, then
 * executeJobs, then getResults. Jobs live in an insertion-ordered map keyed by task ID, so they
 * run and report in task order, and a job whose parent is another task's new folder reads that
 * folder's ID when it runs. A failing job records a fault of the subclass-chosen type and the
 * remaining jobs still run.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketFolderItem;
import egr.eai.basket.IFolderItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InvalidInsertPositionException;
import egr.eai.basket.PasteFlag;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.EAIException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IThroughputThrottle;
import egr.eai.ofml.OFMLException;
import egr.eai.server.FileAccessMode;
import egr.eai.server.IServerSession;
import egr.eai.types.PlainText;
import egr.eai.ws.BasicWebService;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * FaultT is the fault type the concrete subclass builds in newFault; executeJobs stores faults per
 * job instead of throwing them.
 */
abstract class BatchInsertOperation<FaultT extends Throwable> {
    private final IThroughputThrottle m_throttle;
    private final IServerSession m_session;
    private final IBasket m_basket;
    private final Flags<PasteFlag> m_pasteFlags;
    /**
     * Keyed by validated task ID in the order tasks were added; that order is both the execution
     * order and the result order.
     */
    private final LinkedHashMap<String, Job> m_jobs = new LinkedHashMap<>();
    /**
     * Read by article and paste jobs when they run, so it must be set before executeJobs to take
     * effect.
     */
    private boolean m_priceInfoEnabled;

    BatchInsertOperation(IThroughputThrottle throttle, BasicWebService<BasketServiceFault>.CallContext context,
                         WSBatchInsertOptions options) throws BasketServiceFault {
        m_throttle = throttle;
        m_session = context.session;
        m_basket = context.getBasket();
        m_pasteFlags = options.getPasteFlags();
    }

    void setPriceInfoEnabled(boolean priceInfoEnabled) {
        m_priceInfoEnabled = priceInfoEnabled;
    }

    /**
     * Validation errors from the job constructors come out with a "tasks[i]" prefix naming the
     * offending task. A paste task can also throw FaultT here when its OBX file may not be read.
     */
    void addJob(WSInsertTask task, int taskIndex) throws ArgumentException, FaultT {
        try {
            var job = switch (task) {
                case WSInsertFolderTask t -> new InsertFolderJob(t, taskIndex);
                case WSInsertUserArticleTask t -> new InsertUserArticleJob(t, taskIndex);
                case WSInsertTextItemTask t -> new InsertTextItemJob(t, taskIndex);
                case WSPasteTask t -> new PasteJob(t, taskIndex);
            };
            // The Job constructor already rejects a task ID that is in the map, so this can only
            // fire if that check and this insert ever disagree.
            if (m_jobs.putIfAbsent(job.getId(), job) != null)
                throw new AssertionError();
        } catch (ArgumentException e) {
            throw e.addParamPrefix("tasks[%d]", taskIndex);
        }
    }

    /**
     * Each job is run once, in map order; a parent folder task therefore always runs before any
     * task that refers to it. A returned fault and an ArgumentException both become the job's
     * stored fault, so no single task stops the batch.
     */
    void executeJobs() {
        for (Job job : m_jobs.values()) {
            try {
                FaultT e = job.execute();
                if (e != null)
                    job.setFault(e);
            } catch (ArgumentException e) {
                // The returned value is not used; the prefix is added to the exception that is
                // then wrapped.
                e.addParamPrefix("tasks[%d]", job.getTaskIndex());
                job.setFault(invalidArgumentFault(e));
            }
        }
    }

    <ResultT> List<ResultT> getResults(ResultConstructor<FaultT,ResultT> constructor) {
        // One result per job, in task order, including the jobs that failed.
        return Immutable.map(m_jobs.values(), job -> job.makeResult(constructor));
    }

    //************************************************** Fault Construction

    protected enum FaultKind {
        Unexpected,
        InvalidArgument,
        PrerequisiteTaskExecution,
        FeatureNotEnabled,
        InvalidInsertPosition,
        InconsistentState,
        AccessDenied,
        OBXStreamOpenError,
        OBXStreamReadError,
        InvalidOBXDataError;

        public String getMessage() {
            return switch (this) {
                case Unexpected -> "unexpected error";
                case InvalidArgument -> "invalid argument";
                case PrerequisiteTaskExecution -> "prerfequisite task execution failed";
                case FeatureNotEnabled -> "";
                case InvalidInsertPosition -> "invalid insert position";
                case InconsistentState -> "inconsistent basket state";
                case AccessDenied -> "OBX stream access denied";
                case OBXStreamOpenError -> "failed to open OBX stream";
                case OBXStreamReadError -> "invalid OBX stream";
                case InvalidOBXDataError -> "invalid OBX data";
            };
        }

        /**
         * Unexpected and InconsistentState are the only kinds that report true; all other kinds
         * report false.
         */
        public boolean isUnexpected() {
            return switch (this) {
                case Unexpected, InconsistentState -> true;
                default -> false;
            };
        }
    }

    private FaultT unexpectedFault(Throwable e) {
        return newFault(FaultKind.Unexpected, e);
    }

    private FaultT invalidArgumentFault(ArgumentException e) {
        return newFault(FaultKind.InvalidArgument, e);
    }

    private FaultT prerequisiteTaskExecutionFault(EAIException e) {
        return newFault(FaultKind.PrerequisiteTaskExecution, e);
    }

    private FaultT featureNotEnabledFault(EAIException e) {
        return newFault(FaultKind.FeatureNotEnabled, e);
    }

    private FaultT invalidInsertPositionFault(EAIException e) {
        return newFault(FaultKind.InvalidInsertPosition, e);
    }

    private FaultT inconsistentStateFault(EAIException e) {
        return newFault(FaultKind.InconsistentState, e);
    }

    private FaultT accessDeniedFault(AccessDeniedException e) {
        return newFault(FaultKind.AccessDenied, e);
    }

    private FaultT obxStreamFault(IOException e) {
        return newFault(FaultKind.OBXStreamOpenError, e);
    }

    private FaultT obxStreamFault(XMLStreamException e) {
        return newFault(FaultKind.OBXStreamReadError, e);
    }

    protected FaultT obxStreamFault(XMLSchemaException e) {
        return newFault(FaultKind.InvalidOBXDataError, e);
    }

    /**
     * Every fault this class produces passes through here; the subclass decides the fault's
     * concrete type and how kind and cause go into it.
     */
    protected abstract FaultT newFault(FaultKind kind, Throwable cause);

    //************************************************** Job Classes

    @FunctionalInterface
    interface ResultConstructor<FaultT,ResultT> {
        /**
         * insertedItemIds is empty when nothing was inserted; originalItemIds is empty except for
         * a paste job.
         */
        ResultT makeResult(String taskId, FaultT fault, List<BItemId> insertedItemIds, List<BItemId> originalItemIds);
    }

    /**
     * Thrown by getFatherId when the parent folder task did not produce a folder, and turned into
     * a PrerequisiteTaskExecution fault.
     */
    private static class PrerequisiteTaskExecutionException extends EAIException {
        private static final long serialVersionUID = 6265553223940577302L;
        PrerequisiteTaskExecutionException(String description) {
            super(description);
        }
    }

    /**
     * Holds what every task kind shares: a validated task ID, the task's position in the request,
     * and exactly one parent, given either as an earlier folder job or as an existing basket
     * folder.
     */
    private sealed abstract class Job {
        private final String m_taskId;
        private final int m_taskIdx;
        /**
         * Set only when the task names a parentTaskId; in that case m_parentItem is null, and the
         * other way round.
         */
        private final InsertFolderJob m_parentJob;
        private final IBasketFolderItem m_parentItem;
        private FaultT m_fault;

        /**
         * Runs inside addJob before the job is put into m_jobs, so the duplicate check and the
         * parent lookup only see tasks added earlier. For example, tasks ordered [child with
         * parentTaskId "f", folder "f"] fail with "unknown parent task, or wrong task order".
         */
        Job(WSInsertTask task, int taskIndex) throws ArgumentException {
            var taskId = Strings.gValidateUnicodeIdentifier(task.taskId);
            if (taskId == null)
                throw new ArgumentException("taskId", "invalid Unicode identifier");
            if (m_jobs.containsKey(taskId))
                throw new ArgumentException("taskId", "duplicate task ID");
            m_taskId = taskId;
            m_taskIdx = taskIndex;

            // An absent parentTaskId becomes the empty string, which means "no parent task" below.
            var parentTaskId = Strings.gEnsureNonNull(task.parentTaskId);
            if (!parentTaskId.isEmpty()) {
                parentTaskId = Strings.gValidateUnicodeIdentifier(parentTaskId);
                if (parentTaskId == null)
                    throw new ArgumentException("parentTaskId", "invalid Unicode identifier");
            }

            BItemId parentItemId;
            try {
                // An absent parentItemId is parsed from the empty string; the isNull check below
                // treats the result as "no parent item given".
                parentItemId = BItemId.fromString(Strings.gEnsureNonNull(task.parentItemId));
            } catch (IllegalArgumentException e) {
                throw new ArgumentException("parentItemId", "invalid item ID");
            }

            // Giving both parents is rejected; giving neither falls through to the else branch and
            // uses the basket's top folder.
            if (!parentTaskId.isEmpty() && !parentItemId.isNull())
                throw new ArgumentException("", "specification of parentTaskId and parentItemId is mutually exclusive");

            if (!parentTaskId.isEmpty()) {
                var parentJob = m_jobs.get(parentTaskId);
                if (parentJob == null)
                    throw new ArgumentException("parentTaskId", "unknown parent task, or wrong task order");
                // Only a folder job yields an ID that getFatherId can read, so other task kinds
                // are not allowed as parents.
                if (!(parentJob instanceof InsertFolderJob))
                    throw new ArgumentException("parentTaskId", "parent task must be an InsertFolderTask");
                m_parentJob = (InsertFolderJob)parentJob;
                m_parentItem = null;
            } else {
                m_parentJob = null;

                // An existing parent item is looked up now, when the job is added, not when it
                // runs.
                try {
                    var basket = m_basket;
                    if (parentItemId.isNull())
                        parentItemId = basket.getTopFolderId();

                    var parentItem = basket.getItem(parentItemId);
                    if (!(parentItem instanceof IBasketFolderItem fparentItem))
                        throw new ArgumentException("parentItemId", "not a basket folder item");
                    m_parentItem = fparentItem;
                } catch (UnknownItemIdException e) {
                    throw new ArgumentException("parentItemId", "unknown item ID");
                }
            }
        }

        final String getId() {
            return m_taskId;
        }

        final int getTaskIndex() {
            return m_taskIdx;
        }

        abstract FaultT execute() throws ArgumentException;

        abstract <ResultT> ResultT makeResult(ResultConstructor<FaultT, ResultT> constructor);

        FaultT getFault() {
            return m_fault;
        }

        void setFault(FaultT fault) {
            m_fault = fault;
        }

        /**
         * With a parent task, the parent job's folder ID is read at execution time. That ID is
         * still NULL when the parent job failed or never inserted its folder, and the exception
         * then gives this job a PrerequisiteTaskExecution fault.
         */
        protected final BItemId getFatherId() throws PrerequisiteTaskExecutionException {
            BItemId fatherId;
            if (m_parentItem != null) {
                fatherId = m_parentItem.getItemId();
            } else {
                fatherId = m_parentJob.getInsertedItemId();
                if (fatherId.isNull())
                    throw new PrerequisiteTaskExecutionException("parent job failed");
            }
            return fatherId;
        }
    }

    /**
     * Inserts a single folder; its new ID is what child tasks that name this task as parent insert
     * under.
     */
    private final class InsertFolderJob extends Job {
        private final FolderProperties m_properties;
        /**
         * Stays NULL unless insertFolder succeeds, which is what getFatherId in child jobs tests.
         */
        private BItemId m_insertedItemId = BItemId.NULL;

        InsertFolderJob(WSInsertFolderTask task, int taskIndex) throws ArgumentException {
            super(task, taskIndex);
            m_properties = task.properties;
            try {
                // A failed validation surfaces through addJob as an invalid argument, so the job
                // is never added to the batch.
                m_properties.validate();
            } catch (ArgumentException e) {
                throw e.addParamPrefix("properties");
            }
        }

        @Override
        FaultT execute() throws ArgumentException {
            // The finally block below calls stopOperation on every path out of the try, whether a
            // fault is returned or an ArgumentException is thrown.
            m_throttle.startOperation();
            try {
                //----- Create the new folder
                var name = PlainText.of(Strings.gEnsureNonNull(m_properties.name));
                // m_properties is the task's own object, so this clears the name on the request
                // data after it has been used to create the folder.
                m_properties.name = null;
                var basket = m_basket;
                var newItemId = basket.insertFolder(getFatherId(), BItemId.NULL, name);
                // Recorded before the properties are applied, so when setOnItem fails the folder
                // still counts as inserted and child tasks can still use it.
                m_insertedItemId = newItemId;

                //----- Set user-defined properties on it
                var folderItem = (IFolderItem)basket.getItem(newItemId);
                m_properties.setOnItem(folderItem);
            } catch (PrerequisiteTaskExecutionException e) {
                return prerequisiteTaskExecutionFault(e);
            } catch (FeatureNotEnabledException e) {
                return featureNotEnabledFault(e);
            } catch (InvalidInsertPositionException e) {
                return invalidInsertPositionFault(e);
            } catch (InconsistentStateException e) {
                return inconsistentStateFault(e);
            } catch (ArgumentException e) {
                // Thrown on to executeJobs, which adds the "tasks[i]" prefix and stores an
                // invalid-argument fault.
                throw e.addParamPrefix("properties");
            } catch (UnknownItemIdException e) {
                return unexpectedFault(e);
            } finally {
                m_throttle.stopOperation();
            }
            return null;
        }

        @Override
        <ResultT> ResultT makeResult(ResultConstructor<FaultT,ResultT> constructor) {
            // With a failure in setOnItem after the insert, the result carries both the fault and
            // the ID of the folder that was created.
            List<BItemId> insertedItemIds = m_insertedItemId.isNull() ? Immutable.emptyList() : Immutable.singletonList(m_insertedItemId);
            return constructor.makeResult(getId(), getFault(), insertedItemIds, Immutable.emptyList());
        }

        BItemId getInsertedItemId() {
            return m_insertedItemId;
        }
    }

    /**
     * Inserts a user article named by the short text, then applies the remaining properties,
     * including price data when price info is enabled.
     */
    private final class InsertUserArticleJob extends Job {
        private final ArticleProperties m_properties;
        private BItemId m_insertedItemId = BItemId.NULL;

        InsertUserArticleJob(WSInsertUserArticleTask task, int taskIndex) throws ArgumentException {
            super(task, taskIndex);
            m_properties = task.properties;
            try {
                m_properties.validate();
            } catch (ArgumentException e) {
                throw e.addParamPrefix("properties");
            }
        }

        @Override
        FaultT execute() throws ArgumentException {
            m_throttle.startOperation();
            try {
                //----- Create the new article
                var name = PlainText.of(Strings.gEnsureNonNull(m_properties.shortText));
                // The short text has been used as the article's name, and is cleared on the task's
                // own properties object.
                m_properties.shortText = null;
                var basket = m_basket;
                var newItemId = basket.insertUserArticle(getFatherId(), BItemId.NULL, name);
                // Set before the properties are applied, so a later failure still reports the
                // created article.
                m_insertedItemId = newItemId;

                //----- Set user-defined properties on it
                var articleItem = (IArticleItem)basket.getItem(newItemId);
                m_properties.setOnItem(articleItem, m_priceInfoEnabled);
            } catch (PrerequisiteTaskExecutionException e) {
                return prerequisiteTaskExecutionFault(e);
            } catch (FeatureNotEnabledException e) {
                return featureNotEnabledFault(e);
            } catch (InvalidInsertPositionException e) {
                return invalidInsertPositionFault(e);
            } catch (InconsistentStateException e) {
                return inconsistentStateFault(e);
            } catch (ArgumentException e) {
                throw e.addParamPrefix("properties");
            } catch (UnknownItemIdException | OperationNotSupportedException | DataRegistrationException |
                     DatabaseException | OFMLException | ArticleDataNotFoundException |
                     ArticleMigrationRequiredException | ArticleInstantiationException e) {
                // Errors from article data, registration, database or OFML handling are all
                // reported as unexpected faults.
                return unexpectedFault(e);
            } finally {
                m_throttle.stopOperation();
            }
            return null;
        }

        @Override
        <ResultT> ResultT makeResult(ResultConstructor<FaultT,ResultT> constructor) {
            List<BItemId> insertedItemIds = m_insertedItemId.isNull() ? Immutable.emptyList() : Immutable.singletonList(m_insertedItemId);
            return constructor.makeResult(getId(), getFault(), insertedItemIds, Immutable.emptyList());
        }
    }

    /**
     * Inserts a free text item whose text comes from the task properties, then applies the
     * remaining properties to it.
     */
    private final class InsertTextItemJob extends Job {
        private final TextItemProperties m_properties;
        private BItemId m_insertedItemId = BItemId.NULL;

        InsertTextItemJob(WSInsertTextItemTask task, int taskIndex) throws ArgumentException {
            super(task, taskIndex);
            m_properties = task.properties;
            try {
                m_properties.validate();
            } catch (ArgumentException e) {
                throw e.addParamPrefix("properties");
            }
        }

        @Override
        FaultT execute() throws ArgumentException {
            m_throttle.startOperation();
            try {
                //----- Create the new text item
                var text = PlainText.of(Strings.gEnsureNonNull(m_properties.text));
                m_properties.text = null;
                var basket = m_basket;
                var newItemId = basket.insertAddText(getFatherId(), BItemId.NULL, text);
                m_insertedItemId = newItemId;

                //----- Set user-defined properties on it
                var textItem = (IAddTextItem)basket.getItem(newItemId);
                m_properties.setOnItem(textItem);
            } catch (PrerequisiteTaskExecutionException e) {
                return prerequisiteTaskExecutionFault(e);
            } catch (FeatureNotEnabledException e) {
                return featureNotEnabledFault(e);
            } catch (InvalidInsertPositionException e) {
                return invalidInsertPositionFault(e);
            } catch (InconsistentStateException e) {
                return inconsistentStateFault(e);
            } catch (ArgumentException e) {
                throw e.addParamPrefix("properties");
            } catch (UnknownItemIdException e) {
                // The ID comes directly from insertAddText, so a lookup failure here is handled as
                // an internal error, not as a fault.
                throw new AssertionError(e);
            } finally {
                m_throttle.stopOperation();
            }
            return null;
        }

        @Override
        <ResultT> ResultT makeResult(ResultConstructor<FaultT,ResultT> constructor) {
            List<BItemId> insertedItemIds = m_insertedItemId.isNull() ? Immutable.emptyList() : Immutable.singletonList(m_insertedItemId);
            return constructor.makeResult(getId(), getFault(), insertedItemIds, Immutable.emptyList());
        }
    }

    /**
     * Pastes every item of a server-side OBX file under the father folder and can then apply
     * per-item properties, addressed by each item's ID inside the OBX stream.
     */
    private final class PasteJob extends Job {
        private final URI m_obxUrl;                                 // URL of the OBX stream
        private final Map<BItemId,ItemProperties> m_itemProperties; // maps old IDs to properties
        private final Path m_path;                                  // validated path of the OBX stream
        private List<BItemId> m_insertedItemIds = Immutable.emptyList(); // IDs of pasted items
        private List<BItemId> m_originalItemIds = Immutable.emptyList(); // IDs of pasted items in the OBX stream

        /**
         * Validates the URL, the per-item properties and read access to the file when the task is
         * added, so bad input never reaches execute. Denied access is thrown as a FaultT, which
         * addJob passes on to the caller.
         */
        PasteJob(WSPasteTask task, int taskIndex) throws ArgumentException, FaultT {
            super(task, taskIndex);

            //----- Convert and validate OBX URL
            try {
                m_obxUrl = URI.create(task.obxUrl);
            } catch (IllegalArgumentException e) {
                throw new ArgumentException("obxUrl", "invalid obxUrl '%s': %s", task.obxUrl, e.getMessage());
            }

            //----- Check item ID uniqueness and validate item properties
            if (Util.gIsNullOrEmpty(task.itemProperties)) {
                m_itemProperties = Immutable.emptyMap();
            } else {
                m_itemProperties = new LinkedHashMap<>();
                // Entries are kept in request order and a duplicate is rejected, so every list
                // entry is in the map and its map position equals its list index.
                for (var itProps = task.itemProperties.listIterator(); itProps.hasNext(); ) {
                    var props = itProps.next();
                    try {
                        var oldId = validateItemProperties(props);
                        if (m_itemProperties.putIfAbsent(oldId, props) != null)
                            throw new ArgumentException("itemId", "duplicate item ID");
                    } catch (ArgumentException e) {
                        // previousIndex is the index of the element next just returned, for
                        // example 2 for the third entry.
                        throw e.addParamPrefix("itemProperties[%d]", itProps.previousIndex());
                    }
                }
            }

            //----- Check server-side session file access
            try {
                m_path = m_session.getFilePath(m_obxUrl, FileAccessMode.READ);
            } catch (AccessDeniedException e) {
                throw accessDeniedFault(e);
            }
        }

        @Override
        FaultT execute() throws ArgumentException {
            // Unlike the other jobs, this method does not call the throughput throttle.
            try {
                //----- Determine the father item
                var fatherId = getFatherId();

                //----- Paste items from OBX file, and create map of old to new IDs
                var basket = m_basket;
                // Maps each item's ID in the OBX stream to its new basket ID, in the order paste
                // returns them.
                var idMap = new LinkedHashMap<BItemId,BItemId>();

                // The try-with-resources closes the file stream before the IDs are used; an open
                // failure is reported as an OBX stream open fault.
                try (var stream = Files.newInputStream(m_path)) {
                    // Original IDs are always requested from paste, because they are needed to
                    // find the targets of the per-item properties.
                    var flags = m_pasteFlags.set(PasteFlag.ReturnOriginalItemIds);
                    var idPairs = basket.paste(fatherId, BItemId.NULL, stream, flags);
                    var it = idPairs.iterator();
                    // Elements are consumed two at a time. The first is the inserted ID and becomes
                    // the value; the second is the original ID and becomes the key.
                    while (it.hasNext()) {
                        var newId = it.next();
                        idMap.put(it.next(), newId);
                    }
                }

                // Stored before the properties are applied, so a later failure still reports every
                // pasted item.
                m_insertedItemIds = Immutable.copy(idMap.values());
                if (m_pasteFlags.test(PasteFlag.ReturnOriginalItemIds))
                    m_originalItemIds = Immutable.copy(idMap.keySet());

                //----- Set user-defined properties on pasted items
                int index = -1;
                try {
                    for (var itProps : m_itemProperties.entrySet()) {
                        ++index;
                        var oldId = itProps.getKey();
                        var props = itProps.getValue();

                        var newId = idMap.get(oldId);
                        // Raised when the requested item ID is not among the IDs the paste
                        // returned.
                        if (newId == null)
                            throw new ArgumentException("itemId", "unknown OBX item ID");

                        var item = basket.getItem(newId);
                        String param = null;
                        try {
                            // Each part is applied only when the item has the matching kind; a
                            // part for another kind of item is skipped without an error.
                            if (props.folder != null && item instanceof IFolderItem) {
                                param = "folder";
                                props.folder.setOnItem((IFolderItem)item);
                            }
                            if (props.article != null && item instanceof IArticleItem) {
                                param = "article";
                                props.article.setOnItem((IArticleItem)item, m_priceInfoEnabled);
                            }
                            if (props.textItem != null && item instanceof IAddTextItem) {
                                param = "textItem";
                                props.textItem.setOnItem((IAddTextItem)item);
                            }
                        } catch (ArgumentException e) {
                            // param names the part that threw, for example "article", and the
                            // outer catch then adds the "itemProperties[i]" prefix.
                            throw e.addParamPrefix(param);
                        }
                    }
                } catch (ArgumentException e) {
                    throw e.addParamPrefix("itemProperties[%d]", index);
                }
            } catch (PrerequisiteTaskExecutionException e) {
                return prerequisiteTaskExecutionFault(e);
            } catch (FeatureNotEnabledException e) {
                return featureNotEnabledFault(e);
            } catch (InvalidInsertPositionException e) {
                return invalidInsertPositionFault(e);
            } catch (IOException e) {
                return obxStreamFault(e);
            } catch (XMLStreamException e) {
                return obxStreamFault(e);
            } catch (XMLSchemaException e) {
                return obxStreamFault(e);
            } catch (InconsistentStateException e) {
                return inconsistentStateFault(e);
            } catch (UnknownItemIdException | OperationNotSupportedException | DataRegistrationException |
                     DatabaseException | OFMLException | ArticleDataNotFoundException |
                     ArticleMigrationRequiredException | ArticleInstantiationException e) {
                return unexpectedFault(e);
            }
            return null;
        }

        @Override
        <ResultT> ResultT makeResult(ResultConstructor<FaultT,ResultT> constructor) {
            // Original IDs are non-empty only when the paste succeeded and the paste-flag test
            // above was true.
            return constructor.makeResult(getId(), getFault(), m_insertedItemIds, m_originalItemIds);
        }

        /**
         * Returns the OBX item ID that the entry is for; each part that is present is validated,
         * and a failure carries that part's name as prefix.
         */
        private BItemId validateItemProperties(ItemProperties props) throws ArgumentException {
            BItemId itemId;
            try {
                // A missing itemId is parsed from the empty string; this method does not itself
                // reject an ID that parses as NULL.
                itemId = BItemId.fromString(Strings.gEnsureNonNull(props.itemId));
            } catch (IllegalArgumentException e) {
                throw new ArgumentException("itemId", "invalid item ID");
            }

            String param = null;
            try {
                if (props.folder != null) {
                    param = "folder";
                    props.folder.validate();
                }
                if (props.article != null) {
                    param = "article";
                    props.article.validate();
                }
                if (props.textItem != null) {
                    param = "textItem";
                    props.textItem.validate();
                }
            } catch (ArgumentException e) {
                throw e.addParamPrefix(param);
            }

            return itemId;
        }
    }
}
