/*
 * Serves the /error route: every request that reaches it becomes an ExceptionCustomNotFoundPage
 * whose message holds this server's host, port and the failing path, so not-found handling runs
 * through exception handling instead of a rendered error view.
 */
package com.cloud.boot.exception.errorPage;

import com.cloud.boot.applicationcontext.SystemInfo;
import com.cloud.boot.applicationcontext.init.BeanContextHolder;
import com.cloud.boot.exception.ExceptionCustomNotFoundPage;
import com.cloud.boot.util.TypeConvert;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.ServletWebRequest;

@Controller
@RequestMapping("/error")
public class BaseErrorPage implements ErrorController {

    @Autowired
    private ErrorAttributes errorAttributes;


    @Override
    public String getErrorPath() {
        // Reads the error attributes of the request held by BeanContextHolder; the path attribute
        // names the URL that failed, and an absent one gives an empty string.
        Map<String, Object> map = errorAttributes.getErrorAttributes(new ServletWebRequest(BeanContextHolder.getRequest()), true);
        return TypeConvert.isNull(map.get("path")) ? "" : map.get("path").toString();
    }


    @RequestMapping
    public String error() throws ExceptionCustomNotFoundPage {
        throw new ExceptionCustomNotFoundPage("http://" + SystemInfo.getHost() + ":" + SystemInfo.getPort() + getErrorPath() + "　访问地址不存在");
    }
}
