/**
 * Declares the egr.eai module: the modules it depends on, the packages it exports as its API, the
 * packages it opens for reflection, and the service types it looks up at run time. Packages that
 * are not exported stay hidden from other modules.
 */
module egr.eai {
	// With transitive, any module that reads egr.eai also reads egr.generic; this is needed
	// because exported types such as BItemId use egr.generic types like Digest and
	// NullArgumentException in their public signatures.
	requires transitive egr.generic;
	// Without transitive, egr.epr is visible only inside this module, so its types must not appear
	// in exported signatures.
	requires egr.epr;
	// Modules that read egr.eai also read java.management and, further down, java.xml.ws, without
	// declaring them.
	requires transitive java.management;
	// java.xml.bind is needed here but is not passed on to readers of this module.
	requires java.xml.bind;
	requires transitive java.xml.ws;
	// Each exported package can be used at compile time and at run time by any module that reads
	// egr.eai, but only for public types and members.
	exports egr.eai.basket;
	exports egr.eai.basket.currency;
	exports egr.eai.basket.events;
	exports egr.eai.basket.export;
	exports egr.eai.basket.pricing;
	exports egr.eai.basket.statistics;
	exports egr.eai.basket.tax;
	exports egr.eai.dsr;
	exports egr.eai.exceptions;
	exports egr.eai.fapi;
	exports egr.eai.fw;
	exports egr.eai.fw.auth;
	exports egr.eai.fw.datastore;
	exports egr.eai.fw.dictionary;
	exports egr.eai.fw.fscache;
	exports egr.eai.fw.image;
	exports egr.eai.fw.licensing;
	exports egr.eai.fw.statistics;
	exports egr.eai.gf;
	exports egr.eai.gf.afml;
	exports egr.eai.gf.events;
	exports egr.eai.gf.fml;
	exports egr.eai.gf.sg;
	exports egr.eai.http;
	exports egr.eai.iml;
	exports egr.eai.jrt;
	exports egr.eai.ofml;
	exports egr.eai.ofml.app;
	exports egr.eai.ofml.oap;
	exports egr.eai.ofml.oi;
	exports egr.eai.ofml.xoi;
	exports egr.eai.planner;
	exports egr.eai.product;
	exports egr.eai.product.ars;
	exports egr.eai.product.catalog;
	exports egr.eai.product.gldf;
	exports egr.eai.product.gldf.info;
	exports egr.eai.product.oam;
	exports egr.eai.product.oap;
	exports egr.eai.product.ocd;
	exports egr.eai.product.odb;
	exports egr.eai.product.ofml;
	exports egr.eai.product.ppr;
	exports egr.eai.project;
	exports egr.eai.project.addr;
	exports egr.eai.project.events;
	exports egr.eai.project.store;
	exports egr.eai.rpc;
	exports egr.eai.rpc.product;
	exports egr.eai.rpc.project;
	exports egr.eai.rpc.project.addr;
	exports egr.eai.rpc.project.store;
	exports egr.eai.rpc.session;
	exports egr.eai.server;
	exports egr.eai.server.control;
	exports egr.eai.twodim;
	exports egr.eai.types;
	exports egr.eai.util;
	exports egr.eai.util.xml;
	exports egr.eai.ws;
	exports egr.eai.ws.session;
	exports egr.eai.xml;
	// An unqualified opens allows deep reflection on egr.eai, including private members, from
	// every module.
	opens egr.eai;
	// A qualified opens allows reflection only from the named modules; the JAXB runtime in
	// com.sun.xml.bind needs it to bind XML to the classes in these packages.
	opens egr.eai.basket to com.sun.xml.bind;
	opens egr.eai.basket.pricing to com.sun.xml.bind;
	// The statistics package is opened only to egr.generic, so the JAXB runtime gets no reflective
	// access to it.
	opens egr.eai.basket.statistics to egr.generic;
	opens egr.eai.basket.tax to com.sun.xml.bind;
	opens egr.eai.dsr to com.sun.xml.bind;
	opens egr.eai.fw to egr.generic;
	opens egr.eai.fw.auth to egr.generic;
	opens egr.eai.fw.statistics to egr.generic;
	opens egr.eai.ofml.oap to com.sun.xml.bind;
	// A package that both modules reflect on lists both targets, separated by commas.
	opens egr.eai.ofml.oi to com.sun.xml.bind, egr.generic;
	opens egr.eai.ofml.xoi to com.sun.xml.bind;
	opens egr.eai.product.ars to com.sun.xml.bind;
	opens egr.eai.product.catalog to com.sun.xml.bind;
	opens egr.eai.product.oap to com.sun.xml.bind;
	opens egr.eai.project to com.sun.xml.bind, egr.generic;
	opens egr.eai.project.addr to com.sun.xml.bind, egr.generic;
	opens egr.eai.project.store to com.sun.xml.bind, egr.generic;
	opens egr.eai.rpc to egr.generic;
	opens egr.eai.rpc.product to egr.generic;
	opens egr.eai.rpc.project to egr.generic;
	opens egr.eai.rpc.project.addr to egr.generic;
	opens egr.eai.rpc.project.store to egr.generic;
	opens egr.eai.rpc.session to egr.generic;
	opens egr.eai.server to com.sun.xml.bind, egr.generic;
	opens egr.eai.types to com.sun.xml.bind, egr.generic;
	opens egr.eai.ws.session to com.sun.xml.bind, egr.generic;
	// Each uses line names a service type that this module loads with ServiceLoader; loading a
	// type that is not declared here fails with ServiceConfigurationError. BasketFactory, for
	// example, is abstract with a protected constructor, so a concrete subclass must come from a
	// provider module.
	uses egr.eai.basket.BasketFactory;
	uses egr.eai.basket.ItemDigestCacheFactory;
	uses egr.eai.basket.StandardBasketConfigFactory;
	uses egr.eai.basket.currency.CurrencyProviderManagerFactory;
	uses egr.eai.basket.pricing.DocumentCalculationChangesFactory;
	uses egr.eai.basket.pricing.DocumentCalculationFactory;
	uses egr.eai.basket.pricing.PricingProcedureLoaderFactory;
	uses egr.eai.basket.tax.BasketTaxConfigurationFactory;
	uses egr.eai.basket.tax.XMLTaxConfigurationFactory;
	uses egr.eai.dsr.DSRCacheFactory;
	uses egr.eai.dsr.ManufacturerDatabaseFactory;
	uses egr.eai.dsr.PackageGroupManagerFactory;
	uses egr.eai.dsr.PackageManagerFactory;
	uses egr.eai.fapi.FApiShellFactory;
	uses egr.eai.fw.datastore.DataStoreFactory;
	uses egr.eai.fw.dictionary.DictionaryManagerFactory;
	uses egr.eai.fw.fscache.GlobalFileCacheFactory;
	uses egr.eai.fw.fscache.SessionFileCacheFactory;
	uses egr.eai.fw.licensing.LicenseDatabaseFactory;
	uses egr.eai.fw.licensing.LicenseManagerFactory;
	uses egr.eai.fw.statistics.StatsEventManagerFactory;
	uses egr.eai.gf.GFManagerFactory;
	uses egr.eai.gf.UnitFormatterFactory;
	uses egr.eai.gf.fml.FMLSceneWriterFactory;
	uses egr.eai.gf.sg.DummySceneFactory;
	uses egr.eai.gf.sg.MaterialManagerFactory;
	uses egr.eai.http.OFMLDataServerFactory;
	uses egr.eai.http.SimpleHttpServerFactory;
	uses egr.eai.iml.IMLConverterFactory;
	uses egr.eai.jrt.JRTManagerFactory;
	uses egr.eai.jrt.OFMLClassLoaderManagerFactory;
	uses egr.eai.ofml.OFMLManagerFactory;
	uses egr.eai.ofml.OFMLParserFactory;
	uses egr.eai.product.ars.RenderingSetupManagerFactory;
	uses egr.eai.product.catalog.CatalogManagerFactory;
	uses egr.eai.product.gldf.GLDFExporterFactory;
	uses egr.eai.product.oam.OAMDatabaseManagerFactory;
	uses egr.eai.product.oap.OAPManagerFactory;
	uses egr.eai.product.ocd.OCDProductDbManagerFactory;
	uses egr.eai.product.odb.ODBManagerFactory;
	uses egr.eai.product.odb.OdbCSVWriterFactory;
	uses egr.eai.product.ofml.OFMLDatabaseManagerFactory;
	uses egr.eai.product.ppr.OFMLPriceProfileCacheFactory;
	uses egr.eai.product.ppr.OFMLPriceProfileManagerFactory;
	uses egr.eai.project.ProjectManagerFactory;
	uses egr.eai.project.store.ProjectStoreFactory;
	uses egr.eai.rpc.RPCServerFactory;
	uses egr.eai.ws.BasketWebServiceFactory;
	uses egr.eai.ws.CatalogWebServiceFactory;
	uses egr.eai.ws.ProjectWebServiceFactory;
	uses egr.eai.ws.SessionWebServiceFactory;
}
