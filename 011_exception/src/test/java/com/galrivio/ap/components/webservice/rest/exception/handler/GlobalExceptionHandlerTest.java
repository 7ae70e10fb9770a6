/*
 * Checks how GlobalExceptionHandler turns exceptions thrown by a controller into JSON error
 * bodies: the status, the message, the caller text, the URL and the reason phrase. A standalone
 * MockMvc holds only a small controller whose three endpoints each throw one kind of exception,
 * with the handler registered as controller advice.
 */
package com.galrivio.ap.components.webservice.rest.exception.handler;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import com.galrivio.ap.components.webservice.rest.exception.custom.BadRequestException;
import com.galrivio.ap.components.webservice.rest.exception.custom.DataAccessException;

class GlobalExceptionHandlerTest {

	@RestController
	static class FailingController {
		@GetMapping("/bad")
		String bad() {
			// The detailedMessage check below expects the reason phrase and this second argument
			// joined by two colons.
			throw new BadRequestException("no name", "user");
		}

		@GetMapping("/data")
		String data() {
			throw new DataAccessException("db down");
		}

		@GetMapping("/boom")
		String boom() {
			throw new IllegalStateException("secret detail");
		}
	}

	/**
	 * The standalone setup needs no application context, so only this controller and this advice
	 * take part.
	 */
	private final MockMvc mvc = MockMvcBuilders.standaloneSetup(new FailingController())
			.setControllerAdvice(new GlobalExceptionHandler()).build();

	@Test
	void exceptionsBecomeErrorBodiesWithTheirStatus() throws Exception {
		mvc.perform(get("/bad")).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.status").value("BAD_REQUEST"))
				.andExpect(jsonPath("$.message").value("no name"))
				.andExpect(jsonPath("$.detailedMessage").value("Bad Request::user"))
				.andExpect(jsonPath("$.url").value("http://localhost/bad"))
				.andExpect(jsonPath("$.error").value("Bad Request"));
		// A data access failure maps to 417 with a fixed caller text instead of its own message.
		mvc.perform(get("/data")).andExpect(status().isExpectationFailed())
				.andExpect(jsonPath("$.detailedMessage").value("Data Layer Exception"));
	}

	@Test
	void anyOtherExceptionIs500WithoutItsMessage() throws Exception {
		// The exception's own text must not reach the body; both message fields hold fixed texts
		// instead.
		mvc.perform(get("/boom")).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.message").value("Internal Server Error"))
				.andExpect(jsonPath("$.detailedMessage").value("Internal server error occurred. Please contact your administrator"));
	}
}
