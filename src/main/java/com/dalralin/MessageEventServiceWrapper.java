/*
 * Runs an embedded ActiveMQ broker built from a template config and moves byte messages through
 * JMS queues via Spring beans. start() writes the broker XML, creates the broker, loads the bean
 * context and starts the inbound listener container, using marker files to escalate recovery
 * across restarts after failed broker starts. Outbound sends lazily build and cache, per queue
 * name, a queue object, a transacted listener container and a sender, while inbound sends use a
 * sender bean from the context. Sends need the bean factory set by start(); before it they fail
 * and only log an error. shutdown() sets a flag that turns later sends into no-ops, then stops
 * containers and the broker.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.message.MessageSender;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.ConnectionFactory;
import javax.jms.MessageListener;

import mazz.i18n.LoggerFactory;

import org.apache.activemq.broker.BrokerFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jms.connection.JmsTransactionManager;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * Only getInstance() constructs it, so callers share one set of caches, broker and bean factory.
 */
public class MessageEventServiceWrapper implements Wrapper {
	
	// Logging instances
	protected static final mazz.i18n.Logger logger = LoggerFactory.getLogger(MessageEventServiceWrapper.class);
	protected static final org.apache.log4j.Logger debug = org.apache.log4j.Logger.getLogger(MessageEventServiceWrapper.class);
	
	// Public Constants
	public static final String INBOUND_SENDER_BEAN = "inboundSender";
	public static final String OUTBOUND_SENDER_BEAN = "outboundSender";
	/**
	 * Passed to BrokerFactory in start() only after deployActiveMQXml() has rewritten activemq.xml
	 * in the config directory.
	 */
	public static final String BROKER_CONFIG_URI = "xbean:activemq.xml";
	public static final String BROKER_URI = "broker:(vm://localhost)";
	
	// Other constants
	private static MessageEventServiceWrapper instance = null;
	protected static final String NAME = "Message Event Service Wrapper";
	/**
	 * The kahadb store below this directory is what start() partly or fully deletes during
	 * recovery.
	 */
	protected static final String DATAPATH = GlobalUtil.configDir + "/../data";

	// Properties
	protected Boolean started = false;
	/**
	 * Stays null when startBrokerFlag is false, and shutdown() then does nothing beyond setting
	 * the flag.
	 */
	protected BrokerService broker;
	protected BeanFactory factory;
	DefaultMessageListenerContainer inbounddmlc;
	DefaultMessageListenerContainer outbounddmlc;
	/**
	 * When false, start() skips marker-file recovery and broker creation but still loads the bean
	 * context and inbound container.
	 */
	protected Boolean startBrokerFlag = true;
	/**
	 * Set by shutdown() and never cleared, so both register methods return without sending from
	 * then on.
	 */
	protected Boolean shutdownFlag = false;
	/**
	 * All three maps share one key, the queue name: a host id string or "control". They are
	 * created on first use.
	 */
	protected HashMap<String, ActiveMQQueue> cdpQueues;
	protected HashMap<String, MessageSender> cdpSenders;
	protected HashMap<String, DefaultMessageListenerContainer> cdpListenerContainers;
	
	private MessageEventServiceWrapper(){
		
	}
	
	/**
	 * Creates the instance lazily on first call; the private constructor does no setup, so start()
	 * must still be called.
	 */
	public static MessageEventServiceWrapper getInstance(){
		if(instance == null){
			instance = new MessageEventServiceWrapper();
		}
		return instance;
	}
	
	public String getName(){
		return NAME;
	}
	
	public Boolean isStarted(){
		return started;
	}
	
	public void setStartBrokerFlag(boolean aFlag) {
		this.startBrokerFlag = aFlag;
	}
	
	/**
	 * Order matters: per-queue containers stop first, then the inbound container, then the broker
	 * they connect to.
	 */
	public void shutdown() throws ShutdownException{
		this.shutdownFlag = true;
		if (this.broker != null) {
			if (this.cdpListenerContainers != null && this.cdpListenerContainers.size()>0) {
				Iterator<DefaultMessageListenerContainer> iterator = this.cdpListenerContainers.values().iterator();
				while (iterator.hasNext()) {
					DefaultMessageListenerContainer aContainer = iterator.next();
					// Repeats stop() once a second until the container reports not running, with
					// no retry limit, before shutting it down.
					while(aContainer.isRunning()) {
						aContainer.stop();
						try {
							Thread.sleep(1000L);
						} catch (Exception se) {
							;
						}
					}
					aContainer.shutdown();
				}
			}
			if (this.inbounddmlc != null) this.inbounddmlc.shutdown();
			try {
				this.broker.stop();
			}
			catch (Exception e) {
				// Only a failing broker stop is reported; container shutdown errors are not caught
				// here.
				throw new ShutdownException(e);
			}
		}
	}
	
	/**
	 * A null target host routes to the "control" queue. Otherwise the queue is named by the host
	 * id, which is also set as the sender's host. Senders are cached per queue, so a null msgType
	 * leaves whatever type that sender last carried.
	 */
	public void registerOutboundMessage(String msgType, UUID targetHostId, byte[] byteData) {
		if (shutdownFlag) return;
		
		try {
			if (targetHostId == null) {
				debug.debug("MessageEventServiceWrapper.registerOutboundMessage: "+msgType+"  targetHostId = NULL");
			}
			else {
				debug.debug("MessageEventServiceWrapper.registerOutboundMessage: "+msgType+"  targetHostId = "+targetHostId.toString());
			}
			MessageSender aSender = null;
			if (targetHostId == null) {
				aSender = getQueueMessageSender("control");
			}
			else
			{
				aSender = getQueueMessageSender(targetHostId.toString());
			}
			aSender.setByteData(byteData);
			if (msgType != null) {
				aSender.setMsgType(msgType);
			}
			if (targetHostId != null) {
				aSender.setHost(targetHostId.toString());
			}
			aSender.sendMessage();
			
			debug.debug("MessageEventServiceWrapper.registerOutboundMessage: message sent!");

		}catch(Exception e) {
			// Every failure, including a missing bean factory before start(), is logged and
			// swallowed; callers get no error.
			logger.error(e, "Messages.Core.could-not-send-outbound-msgtype-message", new Object[]{msgType});
		}
	}	
	
	/**
	 * Uses the inboundSender bean rather than a per-queue sender. Null msgType or fromHost leaves
	 * those sender properties as the bean has them.
	 */
	public void registerInboundMessage(String msgType, String fromHost, byte[] byteData) {
		if (shutdownFlag) return;
		
		try {
			MessageSender aSender = (MessageSender)factory.getBean(INBOUND_SENDER_BEAN);
			aSender.setByteData(byteData);
			if (msgType != null) {
				aSender.setMsgType(msgType);
			}
			if (fromHost != null) {
				aSender.setHost(fromHost);
			}
			aSender.sendMessage();
			
		} catch(Exception e) {
			logger.error(e, "Messages.Core.could-not-send-inbound-msgtype-message", new Object[]{msgType});
		}		
	}
	
	/**
	 * Rebuilds activemq.xml from templateActivemq.xml on each start, so edits to the deployed file
	 * are overwritten.
	 */
	private void deployActiveMQXml() throws Exception {
		String templatePath = GlobalUtil.configDir + "/templateActivemq.xml";
		String deployedPath = GlobalUtil.configDir + "/activemq.xml";
		File activeMQFile = new File(deployedPath);
		File dataDir = new File(DATAPATH);
		String dataFullPath = dataDir.getAbsolutePath();

		try {
			// Deletion is retried every millisecond, at most 1000 times, until the file is gone, and
			// any error here is ignored so the template is still written over it.
			int deletecount = 1000;
			while(deletecount>0){
				if(!activeMQFile.exists()){
					break;
				}
				activeMQFile.delete();
				deletecount--;
				Thread.sleep(1);
			}
		} catch(Exception e1){
			// Do Nothing
		}
		
		// A missing template throws here, and start() treats that like a broker creation failure
		// when updating the markers.
		FileInputStream fis = new FileInputStream(templatePath);
		InputStreamReader in = new InputStreamReader(fis, "UTF-8");
		
		try {
			FileOutputStream fos = new FileOutputStream(deployedPath);
			OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
			
			try {
				String configXMLStr;
				StringBuilder aBuilder = new StringBuilder();
				
				// Builds the whole template in memory one character at a time before any
				// substitution.
				while (in.ready()) {
					aBuilder.append((char) in.read());
				}
				
				configXMLStr = aBuilder.toString();
				
				// CONFIGDIR takes the config directory exactly as given. DATADIR takes the
				// absolute form of DATAPATH, so the broker gets an absolute store path.
				configXMLStr = configXMLStr.replace("$${CONFIGDIR}$$", GlobalUtil.configDir);
				configXMLStr = configXMLStr.replace("$${DATADIR}$$", dataFullPath);
				
				out.write(configXMLStr);
				
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		
	}
	
	/**
	 * Marker files carry recovery state between runs. Each failed broker start escalates one step,
	 * and only a fully successful start clears them.
	 */
	public void start() throws StartupException {
		// Define flags for inconsistent ActiveMQ cleanup
		File indexCleanup = new File(GlobalUtil.configDir + "/kahadbindex.cleanup");
		File databaseCleanup = new File(GlobalUtil.configDir + "/kahadb.cleanup");
		
		if(this.startBrokerFlag){
			// Recover activemq index if it's broken
			if(indexCleanup.exists()) {
				debug.debug("An exception was encountered starting the activemq broker during the previous service instance.");
				debug.debug("Proceeding to remove index file and attempt recovery");
				File indexFile = new File(DATAPATH + "/kahadb/db.data");
				
				indexFile.delete();
			}
			
			// Recover message persistence database if it's broken
			if(databaseCleanup.exists()) {
				debug.debug("Message persistence database could not be recovered during previous service instance.");
				debug.debug("Reinitializing message persistence database");
				deleteDir(new File(DATAPATH + "/kahadb"));
			}
	    	
			try {
				this.deployActiveMQXml();
				this.broker = BrokerFactory.createBroker(new URI(BROKER_CONFIG_URI));
			} catch (Exception e) {
				// Markers are checked again after the recovery above, and they still exist because
				// they are only removed at the end. Trace: first failure creates
				// kahadbindex.cleanup. The next start deletes db.data and, if it fails, swaps to
				// kahadb.cleanup. The next wipes kahadb and, if it fails, removes that marker and
				// logs, so the cycle restarts.
				if((indexCleanup.exists() || databaseCleanup.exists()) == false) {
					try {
						indexCleanup.createNewFile();
					} catch (Exception e1) {
						throw new StartupException(e1);
					}				
				} else {
					if(indexCleanup.exists()) {
						try {
							databaseCleanup.createNewFile();
							indexCleanup.delete();	
						} catch (Exception e1) {			
							throw new StartupException(e1);
						}
					} else {
						try {
							databaseCleanup.delete();
							debug.error("Message persistence database restoration could not be completed.");
						} catch (Exception e1) {
							throw new StartupException(e1);
						}
					}
				}
				// The original broker error is always rethrown after the marker bookkeeping, so
				// start() never reaches the bean context.
				throw new StartupException(e);
			}
		}

		
		try {
			// Loaded whether or not a broker was started here, so every later bean lookup depends
			// on this line.
			this.factory = new XmlBeanFactory(new FileSystemResource(GlobalUtil.configDir + "/messageEventContext.xml"));
	    	this.inbounddmlc = null;
	    	try {
	    		// A missing or unusable inboundMsgContainer bean is tolerated. The inbound
	    		// container stays null, and shutdown() skips it.
	    		this.inbounddmlc = (DefaultMessageListenerContainer)this.factory.getBean("inboundMsgContainer");
	    	}
	    	catch(Exception iex) {
	    		;
	    	}
	    	if (this.inbounddmlc != null) this.inbounddmlc.start();
		} catch(Exception ex) {
			throw new StartupException(ex);
		}
    	
    	// Reached only when the broker and context both came up, so success clears any pending
    	// recovery.
    	if(indexCleanup.exists()){
    		try {
    			indexCleanup.delete();	
    		} catch (Exception e) {
    			throw new StartupException(e);
    		}
    	}
    	
    	if(databaseCleanup.exists()){
    		try {
    			databaseCleanup.delete();	
    		} catch (Exception e) {
    			throw new StartupException(e);
    		}
    	}
    	
		// Only set after every step succeeded; any StartupException leaves it false.
		this.started = true;
	}
	
	/**
	 * One queue object per key, named with the prefix. For host id "abc" the destination is
	 * "dynamicQueues/abc", and later calls return that same object.
	 */
	private ActiveMQQueue getQueue(String aQueueName) {
		ActiveMQQueue aQueue = null;
		if(this.cdpQueues == null) {
			this.cdpQueues = new HashMap<String, ActiveMQQueue>();
		}
		aQueue = this.cdpQueues.get(aQueueName);
		if (aQueue == null) {
			aQueue = new ActiveMQQueue("dynamicQueues/" + aQueueName);
			
			this.cdpQueues.put(aQueueName, aQueue);
		}
		return aQueue;
	}
	
	/**
	 * The listener container is built before the sender so the queue has a running consumer before
	 * the first message is sent.
	 */
	private MessageSender getQueueMessageSender(String aQueueName) {
		MessageSender aSender = null;
		if(this.cdpSenders == null) {
			this.cdpSenders = new HashMap<String, MessageSender>();
		}
		aSender = this.cdpSenders.get(aQueueName);
		if (aSender == null) {
			debug.debug("MessageEventServiceWrapper.getQueueMessageSender: creating new Sender for: "+ aQueueName);
			
			// Each new sender takes its JmsTemplate from the outboundJmsTemplate bean and its
			// destination from getQueue().
			JmsTemplate aTemplate = (JmsTemplate)this.factory.getBean("outboundJmsTemplate");
			debug.debug("MessageEventServiceWrapper.getQueueMessageSender: JmsTemplate = "+aTemplate.toString());

			// Ensure listener has been created
			this.getOutboundMsgContainerForQueue(aQueueName);
			ActiveMQQueue aQueue = this.getQueue(aQueueName);
			try { debug.debug("MessageEventServiceWrapper.getQueueMessageSender: aQueue = "+ aQueue.getQueueName()); } catch(Exception e) { if (debug.isDebugEnabled()) { e.printStackTrace(); } }
			
			aSender = new MessageSender();
			
            aSender.setDestination(aQueue);
            aSender.setJmsTemplate(aTemplate);
            
            this.cdpSenders.put(aQueueName, aSender);
            
            debug.debug("MessageEventServiceWrapper.getQueueMessageSender: sender = "+aSender.toString());
            
		} else {
			debug.debug("MessageEventServiceWrapper.getQueueMessageSender: existing Sender found for: "+aQueueName);

		}
		return aSender;
	}
	
	/**
	 * Builds a transacted listener for one queue from the jmsFactory, jmsTransactionManager and
	 * outboundQueueListener beans, then caches it by queue name.
	 */
	private DefaultMessageListenerContainer getOutboundMsgContainerForQueue(String aQueueName) {
		DefaultMessageListenerContainer aContainer = null;
		if(this.cdpListenerContainers == null) {
			this.cdpListenerContainers = new HashMap<String, DefaultMessageListenerContainer>();
		}
		aContainer = this.cdpListenerContainers.get(aQueueName);
		if (aContainer == null) {
			debug.debug("MessageEventServiceWrapper.getOutboundMsgContainerForQueue: creating new Container for: "+ aQueueName);
			
			ConnectionFactory aConnFactory = (ConnectionFactory) this.factory.getBean("jmsFactory");
			debug.debug("MessageEventServiceWrapper.getOutboundMsgContainerForQueue: jmsFactory = "+aConnFactory.toString());
			
			JmsTransactionManager aTransMgr = (JmsTransactionManager)this.factory.getBean("jmsTransactionManager");
			debug.debug("MessageEventServiceWrapper.getOutboundMsgContainerForQueue: aTransMgr = "+aTransMgr.toString());

			ActiveMQQueue aQueue = getQueue(aQueueName);
			debug.debug("MessageEventServiceWrapper.getOutboundMsgContainerForQueue: aQueue = "+aQueue.toString());
			
			aContainer = new DefaultMessageListenerContainer();
			
			aContainer.setConnectionFactory(aConnFactory);
			aContainer.setDestination(aQueue);
			// Receives run in JMS transactions managed by the transaction manager bean.
			aContainer.setSessionTransacted(true);
			aContainer.setTransactionManager(aTransMgr);
            
            MessageListener aListener = (MessageListener)this.factory.getBean("outboundQueueListener");
            debug.debug("MessageEventServiceWrapper.getOutboundMsgContainerForQueue: aListener = "+aListener.toString());
            aContainer.setMessageListener(aListener);
            // initialize() applies the properties set above and must precede start().
            aContainer.initialize();
                        
            // Ensure listener container is running
            int startcount = 3;
            // At most three starts, each followed by a one-second sleep. A container running after
            // the first start costs one second; one that never runs costs three.
            while(!aContainer.isRunning() && startcount>0) {
            	debug.debug("MessageEventServiceWrapper.getOutboundMsgContainerForQueue: container not active starting....");
            	aContainer.start();
            	startcount--;
            	try {
					Thread.sleep(1000L);
				} catch(Exception te) {
					;
				}
            }
            debug.debug("MessageEventServiceWrapper.getOutboundMsgContainerForQueue: container isActive = "+String.valueOf(aContainer.isActive()));
            // The container is cached even if it never started running, and is not retried on later
            // calls.
            this.cdpListenerContainers.put(aQueueName, aContainer);
            
            debug.debug("MessageEventServiceWrapper.getOutboundMsgContainerForQueue: "+" container created");
            
		} else {
			debug.debug("MessageEventServiceWrapper.getOutboundMsgContainerForQueue: existing Container found for: "+aQueueName);

		}
		return aContainer;
	}
	
	/**
	 * Depth-first delete: files and subdirectories go first, and the first failure stops the walk
	 * and returns false. A plain file is simply deleted.
	 */
	private boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (String child : children) {
	            boolean success = deleteDir(new File(dir, child));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}
}
