package com.cloud.boot.db.service;

import com.cloud.boot.applicationcontext.SystemInfo;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.logs.LogUtil;
import com.cloud.boot.util.random.CodeUtil;
import com.cloud.boot.util.random.ParamsType;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DelegatingDataSource;

@Configuration
class CusDataSourse {
    @Autowired
    private DruidDBConfig druidDBConfig;

    /**
     * Each property defaults to an empty string when absent, so a missing setting does not stop
     * the bean from being created.
     */
    @Value("${spring.datasource.url:}")
    private String url;
    @Value("${spring.datasource.username:}")
    private String username;
    @Value("${spring.datasource.password:}")
    private String password;
    @Value("${spring.datasource.secondary.url:}")
    private String secondaryUrl;
    @Value("${spring.datasource.secondary.username:}")
    private String secondaryUsername;
    @Value("${spring.datasource.secondary.password:}")
    private String secondaryPassword;

    /**
     * Set by dataSource() and read later by secondaryJdbcTemplate. It stays null when no secondary
     * URL is configured or initDataSource declined to build the pool.
     */
    private DataSource secondary;

    CusDataSourse() {
    }

    /**
     * Returns null rather than throwing when TypeConvert.isNull reports url or username missing,
     * after logging the properties to set; the password is not checked. Otherwise it returns a
     * pool with weight 1 and settings copied from DruidDBConfig.
     */
    public DataSource initDataSource(String url, String username, String password, String qualifier) {
        DruidDataSource datasource = new DruidDataSource();
        if (TypeConvert.isNull(url, username)) {
            LogUtil.error("\n{\n　　　　　" + qualifier + " druid error：\n　　　　　please setting \n　　　　　　　　　　spring.datasource.url\n　　　　　　　　　　spring.datasource.username\n　　　　　　　　　　spring.datasource.password\n}");
            return null;
        }
        // the database password is masked in the log
        LogUtil.info("\n{\n　　　　　" + qualifier + " druid 配置注入：\n　　　　　url:{} \n　　　　　username:{} \n　　　　　password:{}\n}", url, username, "******");
        datasource.setWeight(1);
        datasource.setUrl(url);
        datasource.setUsername(username);
        datasource.setPassword(password);
        datasource.setDriverClassName(this.druidDBConfig.getDriverClassName());
        datasource.setInitialSize(this.druidDBConfig.getInitialSize());
        datasource.setMinIdle(this.druidDBConfig.getMinIdle());
        datasource.setMaxActive(this.druidDBConfig.getMaxActive());
        datasource.setMaxWait(this.druidDBConfig.getMaxWait());
        datasource.setTimeBetweenEvictionRunsMillis(this.druidDBConfig.getTimeBetweenEvictionRunsMillis());
        datasource.setMinEvictableIdleTimeMillis(this.druidDBConfig.getMinEvictableIdleTimeMillis());
        datasource.setValidationQuery(this.druidDBConfig.getValidationQuery());
        datasource.setTestWhileIdle(this.druidDBConfig.isTestWhileIdle());
        datasource.setTestOnBorrow(this.druidDBConfig.isTestOnBorrow());
        datasource.setTestOnReturn(this.druidDBConfig.isTestOnReturn());
        datasource.setPoolPreparedStatements(this.druidDBConfig.isPoolPreparedStatements());
        datasource.setMaxPoolPreparedStatementPerConnectionSize(this.druidDBConfig.getMaxPoolPreparedStatementPerConnectionSize());
        // A filter-setup failure is logged and swallowed, and the pool is still returned.
        try {
            datasource.setFilters(this.druidDBConfig.getFilters());
        } catch (SQLException e) {
            LogUtil.error("\n{\n　　　　　druid configuration initialization filter\n　　　　　{}\n}", new Object[]{e});
        }
        datasource.setConnectionProperties(this.druidDBConfig.getConnectionProperties());
        return datasource;
    }

    /**
     * 主库写, 有从库时从库读(否则主库读); 当前线程数据源见 DataSourceContextHolder
     */
    @Bean
    @Primary
    public DataSource dataSource() {
        // Empties the static lists that AbstractRoutingDataSource picks from before the new pools
        // are marked below.
        DruidDataSource.getReadServers().clear();
        DruidDataSource.getWritServers().clear();
        // The cast holds because initDataSource returns either a DruidDataSource or null.
        DruidDataSource primary = (DruidDataSource) initDataSource(url, username, password, "primary");
        // The secondary pool is attempted only when a secondary URL is set, and it can still be
        // null if its username is missing.
        secondary = TypeConvert.isNull(secondaryUrl) ? null : initDataSource(secondaryUrl, secondaryUsername, secondaryPassword, "secondary");
        // With no secondary, the primary is marked for both write and read. With no primary,
        // neither pool is marked, even if a secondary was built.
        if (null != primary) {
            primary.write();
            (null == secondary ? primary : (DruidDataSource) secondary).read();
        }
        return new DelegatingDataSource(primary) {
            @Override
            public DataSource getTargetDataSource() {
                // Whenever DataSourceContextHolder returns a data source, it takes precedence over
                // the primary for every JDBC call through this bean, including the primary
                // JdbcTemplate; null falls back to the primary pool.
                DataSource dataSource = DataSourceContextHolder.getDataSource();
                return null == dataSource ? super.getTargetDataSource() : dataSource;
            }
        };
    }

    @Bean
    @Primary
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public JdbcTemplate secondaryJdbcTemplate(DataSource dataSource) {
        // Uses the secondary pool when dataSource() built one, otherwise the routing DataSource
        // itself, so without a secondary URL it behaves like jdbcTemplate.
        return new JdbcTemplate(null == secondary ? dataSource : secondary);
    }

    /**
     * DependsOn ensures the systemInfo bean exists before SystemInfo.value() is read for the
     * logged console URL.
     */
    @Bean
    @DependsOn("systemInfo")
    public ServletRegistrationBean servletRegistrationBean() {
        ServletRegistrationBean servletRegistrationBean = new ServletRegistrationBean(new DruidStatViewServlet(), new String[]{"/druid/*"});
        servletRegistrationBean.addInitParameter("allow", "");
        servletRegistrationBean.addInitParameter("deny", "");
        // Console credentials are regenerated on every startup: a 5-character name and a
        // 12-character password from CodeUtil, logged at info level together with the console URL.
        String username = CodeUtil.getRandomString(new ParamsType("string"), 5);
        String password = CodeUtil.getRandomString(new ParamsType("stringint"), 12);
        servletRegistrationBean.addInitParameter("loginUsername", username);
        servletRegistrationBean.addInitParameter("loginPassword", password);
        // resetEnable=false turns off the console's reset-statistics action.
        servletRegistrationBean.addInitParameter("resetEnable", "false");
        LogUtil.info("\n{\n　　　　　druid setting：\n　　　　　url:{} \n　　　　　username:{} \n　　　　　password:{}\n}", SystemInfo.value() + "druid", username, password);
        return servletRegistrationBean;
    }

    @Bean
    public FilterRegistrationBean filterRegistrationBean() {
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean(new DruidStatFilter(), new ServletRegistrationBean[0]);
        filterRegistrationBean.addUrlPatterns(new String[]{"/*"});
        filterRegistrationBean.addInitParameter("exclusions", "*.woff,*.js,*.gif,*.jpg,*.png,*.css,*.ico,/druid/*");
        return filterRegistrationBean;
    }
}
