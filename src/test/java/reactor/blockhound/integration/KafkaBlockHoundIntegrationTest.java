/*
 * Sends records with BlockHound enabled, through a freshly built producer on a platform executor
 * thread, and fails if any send throws. Each of ten rounds builds a new producer factory and
 * KafkaPostTemplate. The round runs one send with DefaultBlockHoundIntegration.FLAG set and
 * records any throwable in a flag before releasing a latch. After the executor closes and the
 * template is destroyed, the round asserts the task finished within 30 seconds without error.
 */
package reactor.blockhound.integration;

import api.v1.MockApiFactory;

import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.executor.DefaultPlatformExecutorService;
import com.meltatia.kafka.producer.KafkaPostTemplate;
import com.meltatia.kafka.producer.KafkaProducerProperties;
import com.meltatia.kafka.producer.KafkaWithMetricsProducerFactory;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.UPSs;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.MicrometerProducerListener;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

class KafkaBlockHoundIntegrationTest {
    private static final Logger log = LoggerFactory.getLogger(KafkaBlockHoundIntegrationTest.class);

    @Test
    public void works() throws Throwable {
        // The timestamp makes the topic name unique; the embedded broker creates this topic at
        // startup.
        var topic = "topic" + System.currentTimeMillis();
        var broker = new EmbeddedKafkaKraftBroker(1, Runtime.getRuntime().availableProcessors(), topic);
        broker.afterPropertiesSet(); // init broker
        int port = Integer.parseInt(System.getProperty("spring.kafka.bootstrap-servers").split(":")[1]);
        var cfg = ApplicationConfig.mock();
        var props = new ApplicationProperties(cfg.factory());
        // BlockHound is switched on in the config before the bootstrap runs.
        cfg.setLocalProperty(props.APP_BLOCKHOUND_ENABLED.getKey(), true);
        var bootstrap = new SimpleBootstrap(props);
        bootstrap.withKafka(port);
        bootstrap.run();

        KafkaServiceInfo si = UPSs.findRequiredServiceInfoByName(bootstrap.cloud(), "kafka");
        var producerProps = new KafkaProducerProperties(props, bootstrap.keyStore(), si);
        var metricsProducerListener = new MicrometerProducerListener<byte[], byte[]>(bootstrap.meterRegistry());

        try {
            // there is a need for multiple test runs in order to validate that we have no blocking calls inside producer initialisation flow
            for (int i = 0; i < 10; i++) {
                // Every object from the API factory to the template is rebuilt each round, so
                // producer initialisation runs again instead of reusing a started producer.
                var apiFactory = new MockApiFactory(props);
                var replyMapper = new DefaultRequestReplyMapper(props, bootstrap.meterRegistry());
                // Called by hand because the mapper is built outside any Spring context here.
                replyMapper.afterPropertiesSet();
                var producerFactory = new KafkaWithMetricsProducerFactory(producerProps, metricsProducerListener);
                var kafkaTemplate = new KafkaPostTemplate(props, bootstrap.tracer(), apiFactory, replyMapper, producerFactory, props.APP_TIMER_INTERVAL);

                MutableBoolean failed = new MutableBoolean(false);
                var executed = new CountDownLatch(1);
                try (var platform = new DefaultPlatformExecutorService(props, new SimpleMeterRegistry())) {
                    // setBeanName and afterPropertiesSet are Spring lifecycle callbacks invoked by
                    // hand for the same reason; the random UUID keeps names distinct across
                    // rounds.
                    platform.setBeanName(PlatformUtil.randomUUID().toString());
                    platform.afterPropertiesSet();
                    platform.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is set on the executor thread only around the send and is
                            // removed in finally, even if the send throws.
                            DefaultBlockHoundIntegration.FLAG.set(true);
                            try {
                                log.info("about to make kafka call1 ...");
                                kafkaTemplate.send(topic, Long.toString(System.currentTimeMillis()).getBytes());
                            } catch (Throwable err) {
                                log.atError().setCause(err).log();
                                // Recording the failure instead of rethrowing keeps the error
                                // visible to the test thread, which could not see an exception
                                // thrown inside the task.
                                failed.setTrue();
                            } finally {
                                DefaultBlockHoundIntegration.FLAG.remove();
                                // Counting down in finally opens the latch on failure too, so the
                                // await below does not run out its full 30 seconds.
                                executed.countDown();
                            }
                        }
                    });
                }
                // The template is destroyed after the executor is closed. This order matters
                // because closing the executor waits for the submitted task and its send.
                kafkaTemplate.destroy();
                Assertions.assertTrue(executed.await(30, TimeUnit.SECONDS));
                // failed is read only after the latch await, which makes the task's write to it
                // visible on this thread.
                Assertions.assertFalse(failed.getValue());
            }
        } finally {
            // Nested finally destroys the broker even if the bootstrap shutdown throws.
            try {
                bootstrap.shutdown();
            } finally {
                broker.destroy();
            }
        }
    }
}
