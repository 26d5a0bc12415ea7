/*
 * Logs a startup banner once Spring Boot publishes ApplicationReadyEvent, after the context is
 * refreshed and runners have been called. It reads the static values in SystemInfo, so it relies
 * on a SystemInfo having been constructed beforehand; otherwise its getters return null.
 */
package com.cloud.boot.applicationcontext.end;

import com.cloud.boot.applicationcontext.SystemInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationReadyEventLog implements ApplicationListener<ApplicationReadyEvent> {
    private static final Logger log = LoggerFactory.getLogger(ApplicationReadyEventLog.class);

    /**
     * Runs once the application is ready to serve, with the SystemInfo built at start.
     */
    @Override
    public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
        log.info("{}","\n\n\u3000\u3000\u3000\u3000\u3000  .--,       .--,\n" +
                "\u3000\u3000\u3000\u3000\u3000 ( (  \\.---./  ) )\n" +
                "\u3000\u3000\u3000\u3000\u3000  '.__/o   o\\__.'\n" +
                "\u3000\u3000\u3000\u3000\u3000     {=  ^  =}\n" +
                "\u3000\u3000\u3000\u3000\u3000      >  -  <\n" +
                "\u3000\u3000\u3000\u3000\u3000     /       \\\n" +
                "\u3000\u3000\u3000\u3000\u3000    //       \\\\\n" +
                "\u3000\u3000\u3000\u3000\u3000   //|   .   |\\\\\n" +
                "\u3000\u3000\u3000\u3000\u3000   \"'\\       /'\"_.-~^`'-.\n" +
                "\u3000\u3000\u3000\u3000\u3000      \\  _  /--'         `\n" +
                "\u3000\u3000\u3000\u3000\u3000    ___)( )(___\n" +
                "\u3000\u3000\u3000\u3000\u3000   (((__) (__)))    高山仰止,景行行止.虽不能至,心向往之。\n" +
                "\n\u3000\u3000\u3000\u3000\u3000===========================当前运行环境：" + SystemInfo.getActive() +
                "\n\n\u3000\u3000\u3000\u3000\u3000project service address：" + SystemInfo.value() + "\n\n");
    }
}
