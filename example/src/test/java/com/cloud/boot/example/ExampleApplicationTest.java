/*
 * Boots the full application on the fixed port 18080 with stdout captured. It checks the startup
 * log for the dev profile line and the service address.
 */
package com.cloud.boot.example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "server.port=18080")
class ExampleApplicationTest {

    @Test
    void startsAndLogsItsAddress(CapturedOutput output) {
        assertTrue(output.getOut().contains("当前运行环境：dev"));
        // (?s) lets .* span lines. The host part allows digits, lower-case hex, dots and colons,
        // which covers IPv4 and IPv6 literals. The captured output is the failure message.
        assertTrue(output.getOut().matches("(?s).*project service address：http://[0-9a-f.:]+:18080/.*"), output.getOut());
    }
}
