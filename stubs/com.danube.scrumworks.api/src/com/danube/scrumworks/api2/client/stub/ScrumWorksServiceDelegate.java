/* Stand-in for the JAX-WS runtime that talks to a ScrumWorks server (not the real product): the
 * service behind Service.create(...), handing out in-process ScrumWorks ports. */
package com.danube.scrumworks.api2.client.stub;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.Executor;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.spi.ServiceDelegate;

import com.danube.scrumworks.api2.client.ScrumWorksAPIService;

/**
 * The service of one WSDL URL. Only {@link #getPort(Class)} with {@link ScrumWorksAPIService} is
 * offered.
 */
public class ScrumWorksServiceDelegate extends ServiceDelegate {

    private final URL wsdlDocumentLocation;

    /**
     * @param wsdlDocumentLocation the WSDL URL given to {@code Service.create}; it names the data
     *            file
     */
    public ScrumWorksServiceDelegate(URL wsdlDocumentLocation) {
        this.wsdlDocumentLocation = wsdlDocumentLocation;
    }

    /**
     * Returns a new endpoint that implements the interface and {@link BindingProvider}.
     *
     * @throws WebServiceException for any interface but {@link ScrumWorksAPIService}
     */
    @Override
    public <T> T getPort(Class<T> serviceEndpointInterface) {
        if (serviceEndpointInterface != ScrumWorksAPIService.class) {
            throw new WebServiceException("No port for " + serviceEndpointInterface); //$NON-NLS-1$
        }
        Object endpoint = Proxy.newProxyInstance(serviceEndpointInterface.getClassLoader(),
                new Class<?>[] {serviceEndpointInterface, BindingProvider.class},
                new ScrumWorksEndpointHandler(wsdlDocumentLocation));
        return serviceEndpointInterface.cast(endpoint);
    }

    /** Not offered by the stand-in. */
    @Override
    public <T> T getPort(QName portName, Class<T> serviceEndpointInterface) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public <T> T getPort(QName portName, Class<T> serviceEndpointInterface,
            WebServiceFeature... features) {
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
    public <T> T getPort(Class<T> serviceEndpointInterface, WebServiceFeature... features) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public void addPort(QName portName, String bindingId, String endpointAddress) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public <T> Dispatch<T> createDispatch(QName portName, Class<T> type, Service.Mode mode) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public <T> Dispatch<T> createDispatch(QName portName, Class<T> type, Service.Mode mode,
            WebServiceFeature... features) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public <T> Dispatch<T> createDispatch(EndpointReference endpointReference, Class<T> type,
            Service.Mode mode, WebServiceFeature... features) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public Dispatch<Object> createDispatch(QName portName, JAXBContext context,
            Service.Mode mode) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public Dispatch<Object> createDispatch(QName portName, JAXBContext context,
            Service.Mode mode, WebServiceFeature... features) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public Dispatch<Object> createDispatch(EndpointReference endpointReference,
            JAXBContext context, Service.Mode mode, WebServiceFeature... features) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public QName getServiceName() {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public Iterator<QName> getPorts() {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public URL getWSDLDocumentLocation() {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public HandlerResolver getHandlerResolver() {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public void setHandlerResolver(HandlerResolver handlerResolver) {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public Executor getExecutor() {
        throw new UnsupportedOperationException();
    }

    /** Not offered by the stand-in. */
    @Override
    public void setExecutor(Executor executor) {
        throw new UnsupportedOperationException();
    }
}
