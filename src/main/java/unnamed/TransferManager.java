/*
 * Keeps one notification session per identity and host for Glacier retrieval jobs, and turns the
 * status messages those jobs publish into state changes on queued items. A session is built on
 * first request and sets up an SQS queue, an SNS topic, a queue policy that lets the topic write
 * to the queue, and a subscription between them. Items must be registered in jobsById under their
 * job id, because each received message is matched to its item by JobId. The poller thread reads
 * the sessions map and the enabled flag.
 */
package unnamed;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Condition;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.SQSActions;
import com.amazonaws.auth.policy.conditions.ArnCondition;
import com.amazonaws.auth.policy.internal.JsonPolicyWriter;
import com.amazonaws.internal.SdkInternalList;
import com.amazonaws.services.glacier.model.StatusCode;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.amazonaws.util.Base64;
import com.amazonaws.util.json.Jackson;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransferManager {
   
    static final Log log = LogFactory.getLog(TransferManager.class);

    
    /**
     * Maps job id to queued item; an id missing here leaves its message unhandled in the queue.
     */
    Map<String, QueueItem> jobsById = new HashMap<>();

    /**
     * Keyed as identity + "@" + host, so items sharing both reuse one queue and topic.
     */
    Map<String, ArchiveSession> sessions = new HashMap<>();
    /**
     * When false, the poller thread skips every session.
     */
    boolean enabled = true;

    private static TransferManager instance = null;

    /**
     * Creates the single instance on the first call; later calls get the same object.
     */
    public static TransferManager getInstance() {
        if (instance == null) {
            instance = new TransferManager();
        }
        return instance;
    }

    public final void removeJob(String jobId) {
        jobsById.remove(jobId);
    }

    /**
     * Returns the cached session for the item's identity and host, or builds and caches one when
     * the host has an SQS endpoint. If it has none, the result is null and nothing is cached, so
     * the next call checks again. The source must be a RemoteFile whose meta is a CacheMeta, or a
     * cast throws.
     */
    public final ArchiveSession sessionFor(QueueItem options) {
        RemoteFile file = (RemoteFile) options.source;
        CacheMeta meta = (CacheMeta) file.getMeta();

        ArchiveSession session = sessions.get(meta.getIdentity() + "@" + meta.getHost());

        if (session == null) {
            if (ServiceSupport.endpointFor(meta.getHost(), "sqs.") != null) {
                ClientConfiguration sqsConfig = ServiceSupport.clientOptionsFor(meta);
                AWSCredentialsProvider provider = ServiceSupport.credentialsFor(meta);

                session = new ArchiveSession(sqsConfig, provider, meta);
                sessions.put(meta.getIdentity() + "@" + meta.getHost(), session);
            }
        }
        return session;
    }
    
    public final class ArchiveSession {

        /**
         * The enclosing manager, whose jobsById map resolves job ids in received messages.
         */
        private TransferManager manager;
        private CacheMeta config;
        private AmazonSQSClient sqsClient;
        private AmazonSNSClient snsClient;
        private String queueUrl;
        String topicArn;

       
        /**
         * All setup is done by remote calls here, so a network or permission failure throws from
         * the constructor and sessionFor caches nothing.
         */
        public ArchiveSession(
                ClientConfiguration clientConfig,
                AWSCredentialsProvider provider,
                CacheMeta config) {
            manager = TransferManager.this;

            this.sqsClient = new AmazonSQSClient(provider, clientConfig);
            this.sqsClient.setEndpoint(ServiceSupport.endpointFor(config.getHost(), "sqs."));

            this.snsClient = new AmazonSNSClient(provider, clientConfig);
            this.snsClient.setEndpoint(ServiceSupport.endpointFor(config.getHost(), "sns."));

            this.config = config;

            // First, create an Amazon SQS queue for your notifications.
            String queueName = "glacier-archive-transfer-dalrinex-" + this.config.getName();
            // The queue name adds the config name but the topic name does not, so sessions with
            // different names get their own queues, each subscribed to a topic of this same name.
            String topicName = "glacier-archive-transfer-dalrinex";
            // SQS returns the existing queue URL when a queue of this name already exists with
            // matching attributes, so building a session again reuses the queue.
            this.queueUrl = this.sqsClient.createQueue(new CreateQueueRequest(queueName)).getQueueUrl();

            // Next, create an Amazon Simple Notification Service (Amazon SNS)
            // topic for your notifications and subscribe your queue to that topic.
            this.topicArn = this.snsClient.createTopic(new CreateTopicRequest(topicName)).getTopicArn();

            // The queue URL points to an Amazon SQS endpoint.
            // Get the queue ARN to grant the SQS permission to the SNS topic.
            GetQueueAttributesRequest attributesQuery = new GetQueueAttributesRequest(queueUrl);
            // Makes sure the request has a name list to add to.
            if (attributesQuery.getAttributeNames() == null) {
                attributesQuery.setAttributeNames(new SdkInternalList<>(new SdkInternalList<String>(1)));
            }
            attributesQuery.getAttributeNames().add("QueueArn");
            // Only QueueArn was requested, so that is the one key read back.
            String queueArn = (String) sqsClient.getQueueAttributes(attributesQuery)
                    .getAttributes().get("QueueArn");

            // The SQS queue needs a policy that allows your SNS topic to send
            // messages to it.
            Statement statement = new Statement(Statement.Effect.Allow);
            // Any principal may send, but the condition below limits sending to requests whose
            // source ARN matches this topic.
            statement.setPrincipals(new ArrayList<>(new ArrayList<Principal>(Arrays.asList(
                                            Principal.AllUsers))));
            statement.setActions(new ArrayList<>(Arrays.<Action>asList(
                                            SQSActions.SendMessage)));
            statement.setResources(new ArrayList<>(Arrays.<Resource>asList(
                                            new Resource(queueArn))));
            statement.setConditions(Arrays.<Condition>asList(
                                            new ArnCondition(ArnCondition.ArnComparisonType.ArnLike, 
                                            "aws:SourceArn", this.topicArn)));
            Policy policy = new Policy();
            policy.setStatements(new ArrayList<>(Arrays.asList(statement)));

            
            // Assign IDs to each of the policy statements.
            Set<String> ids = new HashSet<String>();
            // Collects ids already set, so generated ids do not collide with them.
            for (Statement stmt : policy.getStatements()) {
                if (stmt.getId() != null) {
                    ids.add(stmt.getId());
                }
            }
            int id = 0;
            // Gives each statement without an id the next unused number; the single id-less
            // statement here, with no ids taken, gets "1".
            for (Statement stmt : policy.getStatements()) {
                if (stmt.getId() == null) {
                    do {
                        ++id;
                    } while (ids.contains(Integer.toString(id)));
                    stmt.setId(Integer.toString(id));
                }
            }

            // Set the resulting JSON policy as the policy attribute of the SQS queue.
            this.sqsClient.setQueueAttributes(
                    new SetQueueAttributesRequest(
                            this.queueUrl,
                            toMap("Policy", new JsonPolicyWriter().writePolicyToString(policy))));

            // Subscribe to the SQS queue.
            this.snsClient
                    .subscribe(new SubscribeRequest(this.topicArn, "sqs", queueArn));
        }

        
        /**
         * Handles one batch (up to 10 messages) per call. A parse failure throws ClientException and
         * stops the rest of the batch; messages not yet deleted stay in the queue.
         */
        public final void pollStatusMessages() {
            // Each call makes one receive request for at most 10 messages; an empty result does
            // nothing.
            for (Message sqsMessage : sqsClient
                    .receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)).getMessages()) {

                String body = sqsMessage.getBody();
                // Bodies not starting with "{" are taken as Base64 and decoded with the platform
                // default charset.
                if (!body.startsWith("{")) {
                    // seems to be base64 encoded, decode it
                    body = new String(Base64.decode(body));
                }

                try {
                    // The outer JSON's Message field holds the job notification as a JSON string;
                    // escaped quotes are replaced before that string is parsed again.
                    JsonNode outer = Jackson.jsonNodeOf(body);
                    JsonNode message = Jackson.jsonNodeOf(
                            outer.get("Message").asText()
                            // unescape quotes
                            .replace("\\\"", "\"")
                    );

                    // A missing JobId or StatusCode field makes get return null and asText throw,
                    // which the catch below wraps.
                    String jobId = message.get("JobId").asText();
                    String statusMessage = message.get("StatusCode").asText();

                    if (jobId != null) {
                        // find the corresponding job
                        QueueItem item = manager.jobsById.get(jobId);
                        // The message is not deleted, so SQS delivers it again after its
                        // visibility timeout.
                        if (item == null) {
                            log.warn("Item not found, jobId = " + jobId);
                            continue;
                        }

                        // Both item kinds use the same codes, 2 in progress, 3 succeeded and 4
                        // failed; any other status only updates the timestamp. Items of another
                        // type are neither updated nor deleted.
                        if (item instanceof DownloadTask) {
                            DownloadTask job = (DownloadTask) item;
                            try {
                                job.lastDate = new Date();
                                if (StatusCode.Succeeded.toString().equals(statusMessage)) {
                                    // ok, we know the archive is now ready for download.
                                    job.status = 3;
                                }
                                if (StatusCode.Failed.toString().equals(statusMessage)) {
                                    job.status = 4;
                                }
                                if (StatusCode.InProgress.toString().equals(statusMessage)) {
                                    job.status = 2;
                                }
                            } finally {
                                // Deleting in finally removes the message even if updating the job
                                // throws.
                                deleteMessage(sqsMessage);
                            }
                        } else if (item instanceof GlacierRestoreOptions) {
                            GlacierRestoreOptions options = (GlacierRestoreOptions) item;
                            try {
                                options.lastRetrievalDate = new Date();
                                if (StatusCode.Succeeded.toString().equals(statusMessage)) {
                                    // ok, we know the archive is now ready for download.
                                    options.state = 3;
                                }
                                if (StatusCode.Failed.toString().equals(statusMessage)) {
                                    options.state = 4;
                                }
                                if (StatusCode.InProgress.toString().equals(statusMessage)) {
                                    options.state = 2;
                                }
                            } finally {
                                deleteMessage(sqsMessage);
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new AmazonClientException(
                            "Unable to parse status message: " + body, e);
                }
            }
        }

        /**
         * Failures are swallowed, so an undeleted message comes back on a later receive and is
         * handled again.
         */
        private void deleteMessage(Message sqsMessage) {
            try {
                this.sqsClient.deleteMessage(
                        new DeleteMessageRequest(this.queueUrl, sqsMessage.getReceiptHandle()));
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * Pairs arguments as key, value, key, value; with an odd count the last key is dropped, so
         * three strings give a one-entry map. A repeated key keeps its later value.
         */
        private static Map<String, String> toMap(String... strings) {
            if (strings.length % 2 != 0) {
            }
            Map<String, String> m = new HashMap<String, String>();
            for (int i = 0; i + 1 < strings.length; i += 2) {
                m.put(strings[i], strings[i + 1]);
            }
            return m;
        }
    }
}
