/* Stand-in for ScrumWorks' client library (not the real product): the web service interface of the
 * ScrumWorks API. Ports of it are answered in-process by the stand-in's JAX-WS provider, see
 * com.danube.scrumworks.api2.client.stub.ScrumWorksStubProvider. */
package com.danube.scrumworks.api2.client;

/**
 * The ScrumWorks API port. Obtained with {@link javax.xml.ws.Service#getPort(Class)}; the returned
 * object is also a {@link javax.xml.ws.BindingProvider} whose request context takes the user name
 * and password. Only the operations the plug-in calls are declared. A failing call (wrong
 * credentials, unknown product, unreadable data) throws a {@link javax.xml.ws.WebServiceException}.
 * It carries no {@code javax.jws} annotation: the stand-in's provider does not need one and that
 * API is not in the platform.
 */
public interface ScrumWorksAPIService {

    /**
     * @return all products
     */
    Product[] getProducts();

    /**
     * @param productId a product's id
     * @return the product's themes
     */
    Theme[] getThemes(long productId);

    /**
     * @return all teams
     */
    Team[] getTeams();

    /**
     * @param productId a product's id
     * @return the sprints of all teams on the product
     */
    Sprint[] getSprints(long productId);

    /**
     * @return all users
     */
    User[] getUsers();
}
