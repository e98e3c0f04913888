// Stand-in for the servlet facade that samllib's servlet extends: doGet hands wrapped request and response to doGetKsso.
package com.kantegasso.servlet.http;

import java.io.IOException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class HttpServletFacade extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doGetKsso(new HttpServletRequestFacade(req), new HttpServletResponseFacade(resp));
    }

    protected abstract void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException;
}
