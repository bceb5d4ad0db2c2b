/* Stand-in for the JAX-WS runtime that talks to a ScrumWorks server (not the real product): answers
 * Service.create(...) with in-process ScrumWorks ports over a ScrumWorks data file. */
package com.danube.scrumworks.api2.client.stub;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.ws.Endpoint;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.spi.Provider;
import javax.xml.ws.spi.ServiceDelegate;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.w3c.dom.Element;

/**
 * The JAX-WS provider of the stand-in: {@code Service.create(wsdlUrl, serviceName)} gets a
 * {@link ScrumWorksServiceDelegate} whose {@code getPort(ScrumWorksAPIService.class)} is an
 * in-process endpoint over the data file of that URL ({@link ScrumWorksStubState}). No SOAP is
 * spoken and the WSDL URL is not fetched.
 * <p>
 * How the JAX-WS API finds this class: {@code Provider.provider()} of jakarta.xml.ws-api 2.3.3
 * tries, in order, {@code java.util.ServiceLoader} with the thread context class loader, the JDK's
 * {@code conf/jaxws.properties}, the system property {@code javax.xml.ws.spi.Provider} (loaded with
 * the context class loader), and, in OSGi, the hk2 OSGi resource locator
 * ({@code org.glassfish.hk2.osgiresourcelocator}, reached through the API bundle's
 * {@code DynamicImport-Package}).
 * <ul>
 * <li>Outside OSGi the file {@code META-INF/services/javax.xml.ws.spi.Provider} of this bundle,
 * on the class path, is found by the first step.</li>
 * <li>In Equinox the context class loader is the framework's context finder, which stops at the
 * first bundle class loader on the stack: the API bundle's own, which cannot see this bundle. So a
 * system property or a bundle activator cannot help, and the plug-in's call is not editable.
 * Instead the hk2 resource locator bundle (Maven Central
 * {@code org.glassfish.hk2:osgi-resource-locator} 1.0.3, lazily started when the API loads its
 * class) scans the bundles' {@code META-INF/services} files and loads this class from this bundle.
 * This bundle imports its package only so that the locator is resolved wherever this bundle
 * is.</li>
 * </ul>
 */
public class ScrumWorksStubProvider extends Provider {

    /**
     * Creates the provider; the JAX-WS API calls this.
     */
    public ScrumWorksStubProvider() {
        super();
    }

    /**
     * Answers {@code Service.create(wsdlDocumentLocation, serviceName)}.
     */
    @Override
    public ServiceDelegate createServiceDelegate(URL wsdlDocumentLocation, QName serviceName,
            Class<? extends Service> serviceClass) {
        return new ScrumWorksServiceDelegate(wsdlDocumentLocation);
    }

    /** Not offered by the stand-in. */
    @Override
    public Endpoint createEndpoint(String bindingId, Object implementor) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public Endpoint createAndPublishEndpoint(String address, Object implementor) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public EndpointReference readEndpointReference(Source eprInfoset) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public <T> T getPort(EndpointReference endpointReference, Class<T> serviceEndpointInterface,
            WebServiceFeature... features) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public W3CEndpointReference createW3CEndpointReference(String address, QName serviceName,
            QName portName, List<Element> metadata, String wsdlDocumentLocation,
            List<Element> referenceParameters) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public W3CEndpointReference createW3CEndpointReference(String address, QName interfaceName,
            QName serviceName, QName portName, List<Element> metadata, String wsdlDocumentLocation,
            List<Element> referenceParameters, List<Element> elements,
            Map<QName, String> attributes) {
        throw new UnsupportedOperationException();
    }
}
