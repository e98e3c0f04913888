// Stand-in for the servlet facade's request: the container's request, wrapped.
package com.kantegasso.servlet.http;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

public class HttpServletRequestFacade extends HttpServletRequestWrapper {

    public HttpServletRequestFacade(HttpServletRequest request) {
        super(request);
    }

    public HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) getRequest();
    }
}
