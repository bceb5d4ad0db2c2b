/* Stand-in for the JAX-WS runtime that talks to a ScrumWorks server (not the real product): the
 * in-process ScrumWorks port, with its BindingProvider request context. */
package com.danube.scrumworks.api2.client.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

/**
 * Behind each port proxy. {@link BindingProvider#getRequestContext()} holds what the caller puts
 * there, among it {@link BindingProvider#USERNAME_PROPERTY} and
 * {@link BindingProvider#PASSWORD_PROPERTY}. A call of a service operation reads the data file and,
 * when the data lists users, checks those credentials first. The service interface declares no
 * operation yet, so an operation that passes the check is answered with a
 * {@link WebServiceException}.
 */
public class ScrumWorksEndpointHandler implements InvocationHandler {

    private final URL wsdlDocumentLocation;
    private final Map<String, Object> requestContext = new HashMap<String, Object>();
    private final Map<String, Object> responseContext = new HashMap<String, Object>();

    /**
     * @param wsdlDocumentLocation the WSDL URL; it names the data file
     */
    public ScrumWorksEndpointHandler(URL wsdlDocumentLocation) {
        this.wsdlDocumentLocation = wsdlDocumentLocation;
    }

    /**
     * Answers the methods of {@link Object}, the request and response contexts of
     * {@link BindingProvider}, and the service operations.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            switch (name) {
            case "equals": //$NON-NLS-1$
                return proxy == args[0];
            case "hashCode": //$NON-NLS-1$
                return System.identityHashCode(proxy);
            default:
                return "ScrumWorks port " + wsdlDocumentLocation; //$NON-NLS-1$
            }
        }
        if (method.getDeclaringClass() == BindingProvider.class) {
            switch (name) {
            case "getRequestContext": //$NON-NLS-1$
                return requestContext;
            case "getResponseContext": //$NON-NLS-1$
                return responseContext;
            default:
                throw new UnsupportedOperationException(name);
            }
        }
        checkCredentials(ScrumWorksStubState.read(wsdlDocumentLocation));
        throw new WebServiceException(
                "Operation not offered by the stand-in: " + name); //$NON-NLS-1$
    }

    /**
     * @throws WebServiceException when the data lists users and the request context's user name
     *             and password match none of them
     */
    private void checkCredentials(ScrumWorksStubState state) {
        Map<String, String> users = state.getUsers();
        if (users.isEmpty()) {
            return;
        }
        Object user = requestContext.get(BindingProvider.USERNAME_PROPERTY);
        Object password = requestContext.get(BindingProvider.PASSWORD_PROPERTY);
        if (!users.containsKey(user) || !Objects.equals(users.get(user), password)) {
            throw new WebServiceException(
                    "The server sent HTTP status code 401: Unauthorized"); //$NON-NLS-1$
        }
    }
}
