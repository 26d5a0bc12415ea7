/*
 * Runs against a live RabbitMQ broker and follows one message each way. The first test sends to
 * the application queue, then waits until the imported listener receives and acknowledges it and
 * the confirm callback logs success. The second test sends to the direct exchange with an unbound
 * key and waits for the returned-message line and the confirm line. Output is captured, and each
 * test searches only what was written after its own starting offset.
 */
package com.cloud.boot.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloud.boot.rabbitmq.consumer.interfaces.RabbitMQDefaultListener;
import com.cloud.boot.rabbitmq.producer.config.Queue;
import com.cloud.boot.rabbitmq.producer.service.RabbitTemplate;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Import;

@SpringBootTest
@Import(RabbitMQTest.TestListener.class)
@ExtendWith(OutputCaptureExtension.class)
class RabbitMQTest {

	/** The application's listener: records each message and acknowledges it. */
	static class TestListener extends RabbitMQDefaultListener {
		/**
		 * Static so the test can read what arrived; it lasts across tests and may hold messages
		 * from earlier sends.
		 */
		static final BlockingQueue<Message> RECEIVED = new LinkedBlockingQueue<>();

		@Override
		public void dealBody(Message message, Channel channel) {
			try {
				// Acknowledges only this delivery (multiple=false); without it the message would
				// go back to the queue when the consumer stops.
				channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			RECEIVED.add(message);
		}
	}

	@Autowired
	private RabbitTemplate rabbitTemplate;

	@Autowired
	private SimpleMessageListenerContainer container;

	@Autowired
	private RabbitAdmin rabbitAdmin;

	@Test
	void sentToQueueReachesListenerAcknowledgedAndConfirmed(CapturedOutput output) throws Exception {
		// A unique id lets the loop below skip messages left over from other sends.
		String id = String.valueOf(System.nanoTime());
		// Offset into the captured output; only text after it counts as this test's logging.
		int from = output.getOut().length();
		this.rabbitTemplate.send(Queue.queue, Collections.singletonMap("id", id));

		Message received;
		// Discards older messages until the one with this id arrives, and fails if 10 seconds pass
		// with nothing.
		do {
			received = TestListener.RECEIVED.poll(10, TimeUnit.SECONDS);
			assertNotNull(received, "listener got nothing");
		} while (!new String(received.getBody(), "UTF-8").contains(id));
		// The map goes out as JSON with content type application/json.
		assertEquals("{\"id\":\"" + id + "\"}", new String(received.getBody(), "UTF-8"));
		assertEquals("application/json", received.getMessageProperties().getContentType());
		awaitOutput(output, from, "message send success====null------CorrelationData [id=");

		// acknowledged: nothing goes back to the queue when the consumer stops
		this.container.stop();
		try {
			// Counted while the consumer is stopped, so an unacknowledged message would show up
			// here.
			assertEquals(0, this.rabbitAdmin.getQueueProperties(Queue.queue.getName()).get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
		} finally {
			// Restarted even when the assert fails, so later tests in the same context still
			// consume.
			this.container.start();
		}
	}

	@Test
	void unroutableThroughExchangeIsReturned(CapturedOutput output) throws Exception {
		int from = output.getOut().length();
		// The key names the queue, but the exchange has no binding for it, so the broker returns
		// the message with reply code 312, NO_ROUTE.
		this.rabbitTemplate.send(Queue.DIRECT_EXCHANGE, Queue.queue, "unbound");
		awaitOutput(output, from, "message out===312----NO_ROUTE====rabbitmq_cus_directExchange----rabbitmq_cus_queue");
		// the broker still confirms a returned message
		awaitOutput(output, from, "message send success====null------CorrelationData [id=");
	}

	/** waits for the text in what was logged after {@code from}: this test's own output */
	private static void awaitOutput(CapturedOutput output, int from, String text) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about 10 seconds, before the final assert.
		for (int i = 0; i < 100 && !output.getOut().substring(from).contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(output.getOut().substring(from).contains(text), "not logged: " + text);
	}
}
