/*
 * Runs AcquisitionAndControlStarter in a small application context that holds only a task
 * scheduler bean, and checks that startup fails in two cases. The first case has no parser or
 * worker bean at all. The second has a singleton parser next to a prototype worker. Each case
 * builds a fresh context from the immutable runner, so the cases do not affect each other.
 */
package com.galrivio.ap.dataacquisitionandcontrol;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.ADataParseAndStoreThread;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.exception.NoImplementationFoundException;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.exception.NotAnnotatedPrototypeException;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.starter.AcquisitionAndControlStarter;
import com.galrivio.ap.dataacquisitionandcontrol.api.parser.IDataParser;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The starter refuses to start without a parser and a worker bean, or when one of them is not
 * prototype-scoped.
 */
class StarterBeanChecksTest {

	/**
	 * A minimal worker subclass that ignores every incoming object; it exists only so that a
	 * worker bean of the right type can be declared.
	 */
	static class Worker extends ADataParseAndStoreThread {
		Worker(IDataParser parser) {
			super(parser);
		}

		@Override
		public void processIncomingDataObject(IncomingDataObject object) {
		}
	}

	/**
	 * The parser keeps the default singleton scope while the worker is prototype, so in this case
	 * only the parser breaks the prototype rule.
	 */
	static class SingletonParser {
		@Bean
		IDataParser parser() {
			// The parser returns its input unchanged; its behaviour plays no part in the check.
			return o -> o;
		}

		@Bean
		@Scope("prototype")
		Worker worker(IDataParser parser) {
			return new Worker(parser);
		}
	}

	private final ApplicationContextRunner runner = new ApplicationContextRunner()
			.withBean("scheduler", ThreadPoolTaskScheduler.class).withUserConfiguration(AcquisitionAndControlStarter.class);

	@Test
	void refusesMissingOrNonPrototypeBeans() {
		// Without any user configuration there is no parser or worker, so the root cause must be
		// NoImplementationFoundException.
		runner.run(ctx -> assertThat(ctx).getFailure().hasRootCauseInstanceOf(NoImplementationFoundException.class));
		runner.withUserConfiguration(SingletonParser.class)
				.run(ctx -> assertThat(ctx).getFailure().hasRootCauseInstanceOf(NotAnnotatedPrototypeException.class));
	}
}
