/*
 * Stand-in for the ColdFusion server's ServiceFactory: the services of the server. The PDFG
 * service is the one that the htmltopdf bundle registered in the OSGi framework.
 */
package coldfusion.server;

import coldfusion.osgi.services.DocumentService;
import coldfusion.osgi.services.ImageService;
import coldfusion.osgi.services.PDFService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class ServiceFactory {
	private static final RuntimeService runtimeService = new RuntimeService();
	private static final LicenseService licenseService = new LicenseService();
	private static final FlexAssemblerService flexAssemblerService = new FlexAssemblerService();
	private static final PDFService pdfService = new PDFService();
	private static final ImageService imageService = new ImageService();
	private static final DocumentService documentService = new DocumentService();
	private static volatile BundleContext bundleContext;

	private ServiceFactory() {
	}

	public static void setBundleContext(BundleContext context) {
		bundleContext = context;
	}

	public static RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public static LicenseService getLicenseService() {
		return licenseService;
	}

	public static FlexAssemblerService getFlexAssemblerService() {
		return flexAssemblerService;
	}

	public static PDFService getPDFService() {
		return pdfService;
	}

	public static ImageService getImageService() {
		return imageService;
	}

	public static DocumentService getDocumentService() {
		return documentService;
	}

	public static PDFGService getPDFGService() {
		BundleContext context = bundleContext;
		if (context == null) {
			return null;
		}
		ServiceReference<?> reference = context.getServiceReference(PDFGService.class.getName());
		return reference == null ? null : (PDFGService) context.getService(reference);
	}
}
