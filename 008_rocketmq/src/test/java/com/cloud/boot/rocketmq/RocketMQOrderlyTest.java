/*
 * Starts a context of its own, with the orderly listener on test_orderly_topic, and creates that
 * topic once before the tests. One test sends ten messages, all routed to the first queue, and
 * checks they arrive in the order sent. The other checks that these properties produce no
 * TransactionMQProducer bean.
 */
package com.cloud.boot.rocketmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloud.boot.rocketmq.consumer.interfaces.RocketMQOrderlyListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * A context of its own: only the orderly listener, its own topic, no transaction producer. The group is new on
 * every run, as the broker keeps an earlier run's queue locks for a minute.
 */
@SpringBootTest(properties = {"rocketmq.producer.instanceName=test_orderly_producer",
		"rocketmq.consumer.groupName=test_orderly_${random.uuid}", "rocketmq.consumer.topics=test_orderly_topic"})
@Import(RocketMQOrderlyTest.TestOrderlyListener.class)
class RocketMQOrderlyTest {

	static class TestOrderlyListener extends RocketMQOrderlyListener {
		/**
		 * Static so the test can read it; bodies from other runs may land here too and are
		 * filtered by prefix.
		 */
		static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

		@Override
		public ConsumeOrderlyStatus dealBody(List<MessageExt> messageExts, ConsumeOrderlyContext context) {
			messageExts.forEach(m -> RECEIVED.add(new String(m.getBody())));
			// SUCCESS tells the consumer the whole batch was handled.
			return ConsumeOrderlyStatus.SUCCESS;
		}
	}

	@Autowired
	private DefaultMQProducer defaultMQProducer;

	@Autowired
	private ApplicationContext applicationContext;

	@BeforeAll
	static void createTopic() throws Exception {
		// Runs once before any test sends, so the topic already exists.
		RocketMQTestApplication.createTopic("test_orderly_topic");
	}

	@Test
	void messagesToOneQueueArriveInOrder() throws Exception {
		// The run prefix keeps leftovers from earlier runs out of the comparison.
		String run = System.nanoTime() + "-";
		List<String> sent = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			sent.add(run + i);
			// The selector always returns the first queue, so all ten share one queue and its
			// order: bodies run+0 to run+9 must arrive in that sequence.
			this.defaultMQProducer.send(new Message("test_orderly_topic", "TagA", (run + i).getBytes()),
					(mqs, msg, arg) -> mqs.get(0), null);
		}

		List<String> received = new ArrayList<>();
		while (received.size() < sent.size()) {
			// Fails if 20 seconds pass with no message at all; bodies from other runs are skipped.
			String body = TestOrderlyListener.RECEIVED.poll(20, TimeUnit.SECONDS);
			assertNotNull(body, "listener got " + received);
			if (body.startsWith(run)) {
				received.add(body);
			}
		}
		// List equality checks both the content and the order.
		assertEquals(sent, received);
	}

	@Test
	void noTransactionProducerWithoutItsName() {
		// An empty map means the context created no transaction producer.
		assertTrue(this.applicationContext.getBeansOfType(TransactionMQProducer.class).isEmpty());
	}
}
