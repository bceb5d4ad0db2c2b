/* Stand-in for the JAX-WS runtime that talks to a ScrumWorks server (not the real product): the
 * in-process ScrumWorks port, with its BindingProvider request context. */
package com.danube.scrumworks.api2.client.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import com.danube.scrumworks.api2.client.Product;
import com.danube.scrumworks.api2.client.Sprint;
import com.danube.scrumworks.api2.client.Team;
import com.danube.scrumworks.api2.client.Theme;
import com.danube.scrumworks.api2.client.User;

/**
 * Behind each port proxy. {@link BindingProvider#getRequestContext()} holds what the caller puts
 * there, among it {@link BindingProvider#USERNAME_PROPERTY} and
 * {@link BindingProvider#PASSWORD_PROPERTY}. A call of a service operation reads the data file and,
 * when the data lists users, checks those credentials first; then it answers from the data.
 */
public class ScrumWorksEndpointHandler implements InvocationHandler {

    private final URL wsdlDocumentLocation;
    private final Map<String, Object> requestContext = new HashMap<String, Object>();

    /**
     * @param wsdlDocumentLocation the WSDL URL; it names the data file
     */
    public ScrumWorksEndpointHandler(URL wsdlDocumentLocation) {
        this.wsdlDocumentLocation = wsdlDocumentLocation;
    }

    /**
     * Answers the methods of {@link Object}, the request context of {@link BindingProvider}, and
     * the service operations.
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
            if (name.equals("getRequestContext")) { //$NON-NLS-1$
                return requestContext;
            }
            throw new UnsupportedOperationException(name);
        }
        ScrumWorksStubState state = ScrumWorksStubState.read(wsdlDocumentLocation);
        checkCredentials(state);
        switch (name) {
        case "getProducts": //$NON-NLS-1$
            return state.getProducts().toArray(new Product[0]);
        case "getThemes": //$NON-NLS-1$
            long productId = product(state, args[0]);
            return state.getThemes().stream().filter(t -> t.getProductId() == productId)
                    .toArray(Theme[]::new);
        case "getTeams": //$NON-NLS-1$
            return state.getTeams().toArray(new Team[0]);
        case "getSprints": //$NON-NLS-1$
            long sprintProductId = product(state, args[0]);
            return state.getSprints().stream().filter(t -> t.getProductId() == sprintProductId)
                    .toArray(Sprint[]::new);
        case "getUsers": //$NON-NLS-1$
            return users(state);
        default:
            throw new WebServiceException(
                    "Operation not offered by the stand-in: " + name); //$NON-NLS-1$
        }
    }

    /**
     * @return the id of a stored product
     * @throws WebServiceException when there is no product with that id
     */
    private static long product(ScrumWorksStubState state, Object productId) {
        for (Product product : state.getProducts()) {
            if (Objects.equals(product.getId(), productId)) {
                return product.getId();
            }
        }
        throw new WebServiceException("No such product: " + productId); //$NON-NLS-1$
    }

    /**
     * @return the users with details, then the accounts that have none, known by their name only
     */
    private static User[] users(ScrumWorksStubState state) {
        Map<String, User> result = new LinkedHashMap<String, User>();
        for (User user : state.getUserDetails()) {
            result.put(user.getUserName(), user);
        }
        for (String userName : state.getUsers().keySet()) {
            if (!result.containsKey(userName)) {
                User user = new User();
                user.setUserName(userName);
                result.put(userName, user);
            }
        }
        return result.values().toArray(new User[0]);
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
