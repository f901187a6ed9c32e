/*
 * Registers the PDF generation service with OSGi when the bundle starts, building it from
 * neo-document.xml and watermark.png, and passes that registration to teardown when the bundle
 * stops.
 */
package coldfusion.pdfg.activate;

import coldfusion.pdfg.jetty.PDFGServiceImpl;
import coldfusion.server.CFService;
import coldfusion.server.PDFGService;
import coldfusion.server.felix.FelixUtil;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {
   

    private ServiceRegistration serviceReg;

    public void start(BundleContext context) {

        File config = CFService.getFile("neo-document.xml");
        File wmimagefile = CFService.getFile("watermark.png");
        try
        {
            // Registered under the PDFGService interface name with no properties; any Throwable is
            // only printed, leaving serviceReg null.
            serviceReg = context.registerService(PDFGService.class.getName(), new PDFGServiceImpl(config, wmimagefile), null);
        } 
        catch (Throwable e) {
            e.printStackTrace();
        } 
    }

    public void stop(BundleContext context) {
        // Passes the registration saved by start, which is null if registration failed.
        FelixUtil.stopBundle("htmltopdf", context, serviceReg);
    }

}
