/*
 * Wraps every HTTP request so its body is read into memory once, when the wrapper is built, and
 * served afresh on each getInputStream or getReader call. This lets an interceptor consume the
 * body while a controller's @RequestBody can still read it. doFilter swaps in the wrapper only for
 * HttpServletRequest and passes other requests through unchanged. The wrapper parses form
 * parameters before it drains the original stream.
 */
package com.cloud.boot.exception.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * 包装每个请求,使请求体可以被多次读取(拦截器读取后控制器的@RequestBody仍可读取)
 */
public class WebComponentFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Non-HTTP requests pass through unwrapped, since the wrapper needs the HttpServletRequest
        // API.
        if (request instanceof HttpServletRequest) {
            request = new BodyRequestWrapper((HttpServletRequest) request);
        }
        chain.doFilter(request, response);
    }

    private static class BodyRequestWrapper extends HttpServletRequestWrapper {

        /**
         * Whole request body, copied at construction; every stream handed out reads this same
         * array from the start, so the body stays in memory for the life of the request.
         */
        private final byte[] body;

        BodyRequestWrapper(HttpServletRequest request) throws IOException {
            super(request);
            // 表单参数先解析,以免读取请求体后丢失
            request.getParameterMap();
            // Drains the container's stream, so from here on every read has to go through the
            // overrides below.
            body = StreamUtils.copyToByteArray(request.getInputStream());
        }

        @Override
        public ServletInputStream getInputStream() {
            // A new stream on each call, so each caller starts at byte 0: after an interceptor has
            // read all 9 bytes of {"x":"y"}, the controller still gets all 9.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // True once this call's copy is fully read; an empty body counts as finished
                    // at once.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    // Returns -1 at the end of the array, as InputStream.read requires.
                    return in.read();
                }
            };
        }

        @Override
        public BufferedReader getReader() throws IOException {
            String encoding = getCharacterEncoding();
            // Decodes a fresh copy of the body with the request's declared charset, or with
            // ISO-8859-1 when none is declared.
            return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "ISO-8859-1" : encoding));
        }
    }
}
