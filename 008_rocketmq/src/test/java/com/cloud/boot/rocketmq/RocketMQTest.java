/*
 * Spring Boot test that starts the application with a transaction producer instance name set and
 * imports a listener that records what it receives. A topic is created once before the tests run.
 * One test sends a tagged message through the injected default producer and waits until the
 * listener hands back a message with the same body. The other test checks that the transaction
 * producer is running. The static queue in the listener is the only channel between the consumer
 * threads and the test thread.
 */
package com.cloud.boot.rocketmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cloud.boot.rocketmq.consumer.interfaces.RocketMQDefaultListener;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

@SpringBootTest(properties = "rocketmq.producer.tranInstanceName=test_tran_producer")
@Import(RocketMQTest.TestListener.class)
class RocketMQTest {

	/** The application's default listener: records each message. */
	static class TestListener extends RocketMQDefaultListener {
		/**
		 * Static and thread-safe because consumer threads fill it while the test thread polls it.
		 * Nothing here clears it, so messages from other sends may already be waiting in it.
		 */
		static final BlockingQueue<MessageExt> RECEIVED = new LinkedBlockingQueue<>();

		@Override
		public ConsumeConcurrentlyStatus dealBody(List<MessageExt> messageExts, ConsumeConcurrentlyContext context) {
			RECEIVED.addAll(messageExts);
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		}
	}

	@Autowired
	private DefaultMQProducer defaultMQProducer;

	@Autowired
	private TransactionMQProducer transactionMQProducer;

	@BeforeAll
	static void createTopic() throws Exception {
		RocketMQTestApplication.createTopic("test_topic");
	}

	@Test
	void sentMessageReachesDefaultListenerWithBodyAndTag() throws Exception {
		// The nanosecond suffix makes this body unique, so the loop below can tell this send's
		// message apart from anything else in the queue.
		String body = "hello " + System.nanoTime();
		this.defaultMQProducer.send(new Message("test_topic", "TagA", body.getBytes("UTF-8")));

		MessageExt received;
		do {
			// Each poll waits up to 20 s. A null means nothing arrived in that time and fails the
			// test, so a silent broker fails the test instead of hanging it.
			received = TestListener.RECEIVED.poll(20, TimeUnit.SECONDS);
			assertNotNull(received, "listener got nothing");
		} while (!body.equals(new String(received.getBody(), "UTF-8")));
		assertEquals("TagA", received.getTags());
	}

	@Test
	void transactionProducerStartedWhenItsNameIsSet() {
		// Passes only if the configuration started the transaction producer whose instance name
		// the class annotation sets.
		assertEquals(ServiceState.RUNNING, this.transactionMQProducer.getDefaultMQProducerImpl().getServiceState());
	}
}
