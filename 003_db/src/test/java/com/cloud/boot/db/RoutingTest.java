/*
 * Starts the app on a random port with a secondary datasource on the same URL, then checks that
 * reads and writes use different Druid pools, that a failed call clears the thread's routing, that
 * the read rotation survives counter overflow, and that the Druid monitor logs its address and
 * login and serves data after login.
 */
package com.cloud.boot.db;

import static com.cloud.boot.db.DbTestApplication.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloud.boot.applicationcontext.SystemInfo;
import com.cloud.boot.db.DbTestApplication.User;
import com.cloud.boot.db.DbTestApplication.UserDao;
import com.cloud.boot.db.service.AbstractRoutingDataSource;
import com.cloud.boot.db.service.DataSourceContextHolder;
import com.cloud.boot.db.service.DruidDataSource;
import com.cloud.boot.exception.ExceptionSQLInvalid;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * The secondary source uses the primary URL, so both pools reach one database while keeping
 * separate counters.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"project.package=com.cloud.boot.db",
    "spring.datasource.secondary.url=${spring.datasource.url}", "spring.datasource.secondary.username=cloud",
    "spring.datasource.secondary.password=cloud"})
class RoutingTest {

    @Autowired
    private UserDao dao;

    @Autowired
    private TestRestTemplate rest;

    @Resource(name = "servletRegistrationBean")
    private ServletRegistrationBean<?> druid;

    @Test
    void readWriteRouting(CapturedOutput output) throws Exception {
        // assertNotSame shows reads and writes go through different pool objects.
        DruidDataSource read = DruidDataSource.getReadServers().get(0), write = DruidDataSource.getWritServers().get(0);
        assertNotSame(read, write);
        // Baselines taken before the calls make the checks deltas, unaffected by earlier tests
        // sharing the context.
        long reads = read.getExecuteQueryCount(), writes = write.getExecuteUpdateCount();
        long readsOnWrite = write.getExecuteQueryCount(), writesOnRead = read.getExecuteUpdateCount();
        // save must add exactly one update on the write pool and findEntitys one query on the read
        // pool, with neither cross counter moving.
        dao.save(user("ann", 7L));
        dao.findEntitys("select * from t_user where group_id = ?", User.class, 7L);
        assertEquals(1, read.getExecuteQueryCount() - reads);
        assertEquals(1, write.getExecuteUpdateCount() - writes);
        assertEquals(readsOnWrite, write.getExecuteQueryCount());
        assertEquals(writesOnRead, read.getExecuteUpdateCount());
        // The logged SQL shows the ? replaced by the bound value 7.
        assertTrue(output.getOut().contains("select * from t_user where group_id = 7"));

        // startSecondary sends this insert to the read pool, whose update count rises by one from
        // the baseline.
        dao.startSecondary().insert("insert into t_user (user_name) values (?)", "bob");
        assertEquals(1, read.getExecuteUpdateCount() - writesOnRead);
    }

    @Test
    void failedCallResetsRouting() {
        // Even after the failure, the thread's data source must be null again, meaning routing is
        // back on the primary.
        assertThrows(ExceptionSQLInvalid.class, () -> dao.count("select count(1) from no_table", new ArrayList<>()));
        assertNull(DataSourceContextHolder.getDataSource());
    }

    @Test
    void lookupAfterCounterWraps() throws Exception {
        // Sets the private static read counter to Integer.MAX_VALUE so the next increments wrap to
        // negative values.
        Field count = AbstractRoutingDataSource.class.getDeclaredField("readCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(null)).set(Integer.MAX_VALUE);
        // read() adds the same pool a second time, so both slots hold it and every lookup must
        // return it whatever index the wrapped counter yields.
        DruidDataSource read = DruidDataSource.getReadServers().get(0).read();
        for (int i = 0; i < 3; i++) {
            assertSame(read, AbstractRoutingDataSource.determineReadCurrentLookupKey());
        }
        // Drops the extra slot so later tests see the original list.
        DruidDataSource.getReadServers().remove(1);
    }

    @Test
    void druidMonitor(CapturedOutput output) {
        // The monitor servlet's init parameters supply the expected login name and password.
        Map<String, String> init = druid.getInitParameters();
        // Startup output must contain the monitor URL built from SystemInfo.value() plus druid,
        // with no null in it.
        assertTrue(output.getOut().contains("url:" + SystemInfo.value() + "druid") && !SystemInfo.value().contains("null"));
        assertTrue(output.getOut().contains("username:" + init.get("loginUsername")));
        assertTrue(output.getOut().contains("password:" + init.get("loginPassword")));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // submitLogin takes a form-encoded body and answers success; its session cookie is then
        // sent to read datasource.json.
        ResponseEntity<String> login = rest.postForEntity("/druid/submitLogin", new HttpEntity<>("loginUsername=" + init.get("loginUsername")
            + "&loginPassword=" + init.get("loginPassword"), headers), String.class);
        assertEquals("success", login.getBody());
        headers.set(HttpHeaders.COOKIE, login.getHeaders().getFirst(HttpHeaders.SET_COOKIE));
        String body = rest.exchange("/druid/datasource.json", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        // The JSON must report ResultCode 1 and a MariaDB JDBC URL.
        assertTrue(body.contains("\"ResultCode\":1") && body.contains("jdbc:mariadb"), body);
    }
}
