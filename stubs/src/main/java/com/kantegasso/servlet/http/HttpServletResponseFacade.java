// Stand-in for the servlet facade's response: the container's response, wrapped.
package com.kantegasso.servlet.http;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

public class HttpServletResponseFacade extends HttpServletResponseWrapper {

    public HttpServletResponseFacade(HttpServletResponse response) {
        super(response);
    }
}
