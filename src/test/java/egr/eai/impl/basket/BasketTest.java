package egr.eai.impl.basket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.basket.PasteFlag;
import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketCopyOptions;
import egr.eai.basket.BasketFactory;
import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.ColumnId;
import egr.eai.basket.ColumnType;
import egr.eai.basket.DefaultBasketChangeListener;
import egr.eai.basket.DescrType;
import egr.eai.basket.IArticleImageProvider;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IUserArticleItem;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InvalidInsertPositionException;
import egr.eai.basket.MoveItemsResult;
import egr.eai.basket.StandardBasketConfigFactory;
import egr.eai.basket.VersionInfo;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IFeatureSet;
import egr.eai.fw.ISession;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.app.Locale;
import egr.eai.ofml.IOFMLManager;
import egr.eai.product.ocd.IOCDConfiguration;
import egr.eai.project.IProject;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PlainText;
import egr.eai.types.TextFormat;
import egr.eai.types.Version;
import egr.eai.util.FactoryLoader;
import egr.eai.util.xml.XMLWriter;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.LanguageList;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The basket job: a basket made by its factory takes a user article, is saved as a basket file
 * and read back by another basket.
 */
class BasketTest {

	static {
		// The factories are looked up through the class loader that loaded this test.
		FactoryLoader.setClassLoader(BasketTest.class.getClassLoader());
	}

	/**
	 * The article number, quantity and both prices come back with the article; the prices only
	 * with the features that write and read price data, as basket files without them hold none.
	 */
	@ParameterizedTest(name = "price data {0}")
	@ValueSource(booleans = { true, false })
	void savedBasketLoadsWithItsItems(boolean priceData, @TempDir Path dir) throws Exception {
		final IProject project = newProject(priceData);
		final IBasketConfig config = newBasketConfig(project);
		final IBasket basket = BasketFactory.newInstance(project, host(IOFMLManager.class), config).get();
		// Without the feature for more, a basket holds one position.
		final BItemId articleId = insertDesk(basket);
		final Path file = dir.resolve("basket.bsk");
		basket.save(file, new BasketSaveOptions());

		final IBasket loaded = BasketFactory.newInstance(project, host(IOFMLManager.class), config).get();
		loaded.load(file);
		assertEquals(List.of(articleId), loaded.getSubItemIds(null, loaded.getTopFolderId()));
		assertDesk(project, (IUserArticleItem)loaded.getItem(articleId), priceData);
	}

	/** A formatted user description comes back formatted, not as plain text holding its markup. */
	@Test
	void formattedDescriptionLoadsFormatted(@TempDir Path dir) throws Exception {
		final IProject project = newProject(false);
		final IBasketConfig config = newBasketConfig(project);
		final IBasket basket = BasketFactory.newInstance(project, host(IOFMLManager.class), config).get();
		final BItemId articleId = insertDesk(basket);
		final PMLText text = PMLText.of(TextFormat.IML, "@p{Desk with a @b{solid} top}");
		((IUserArticleItem)basket.getItem(articleId)).setUserDescription(DescrType.Long, LanguageTag.getInstance("en"), text, false);
		final Path file = dir.resolve("basket.bsk");
		basket.save(file, new BasketSaveOptions());

		final IBasket loaded = BasketFactory.newInstance(project, host(IOFMLManager.class), config).get();
		loaded.load(file);
		assertEquals(text, ((IUserArticleItem)loaded.getItem(articleId)).getUserDescription(DescrType.Long, project.getEffectiveLanguages()));
	}

	/**
	 * Another session, which keeps no price dates of basket files, gives a loaded article the
	 * default price date of its basket, as it gives an inserted one.
	 */
	@Test
	void articleLoadedInAnotherSessionTakesTheDefaultPriceDate(@TempDir Path dir) throws Exception {
		final IProject project = newProject(true);
		final IBasket basket = BasketFactory.newInstance(project, host(IOFMLManager.class), newBasketConfig(project)).get();
		basket.setDefaultPriceDate(LocalDate.of(2025, 6, 30));
		final BItemId articleId = insertDesk(basket);
		final Path file = dir.resolve("basket.bsk");
		basket.save(file, new BasketSaveOptions());

		final IProject other = newProject(true);
		final IBasket loaded = BasketFactory.newInstance(other, host(IOFMLManager.class), newBasketConfig(other)).get();
		loaded.load(file);
		assertEquals(LocalDate.of(2025, 6, 30), ((IUserArticleItem)loaded.getItem(articleId)).getPriceDate());
	}

	/** Version info that leaves out its empty keys and null versions reads back as written. */
	@Test
	void emptyVersionInfoReadsBack() throws Exception {
		final StringWriter buffer = new StringWriter();
		try (XMLWriter writer = new XMLWriter(buffer)) {
			VersionInfo.EMPTY.write(writer, "versionInfo");
		}
		final XMLStreamReader in = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(buffer.toString()));
		in.nextTag();
		assertTrue(VersionInfo.read(in).isEmpty());
	}

	/** A generated image of an OCD article is kept under the tag it is asked for. */
	@Test
	void generatedImageIsKeptUnderItsTag() throws Exception {
		final IProject project = newProject(false);
		final Basket basket = (Basket)BasketFactory.newInstance(project, host(IOFMLManager.class), newBasketConfig(project)).get();
		final URI image = URI.create("gen:/image.png");
		basket.registerArticleImageProvider(new IArticleImageProvider() {
			@Override
			public URI getGeneratedArticleImage(IArticleItem article, IImageExportSetup setup, boolean force) {
				return image;
			}

			@Override
			public URI getGeneratedArticleImage(ISetArticleItem articleSet, IImageExportSetup setup, boolean force) {
				return image;
			}
		});
		final OCDArticleItem article = OCDArticleItem.newInstance(basket,
				new InsertPosition(basket._getItem(basket.getTopFolderId()), null), host(IOCDConfiguration.class));
		assertEquals(image, article.getGeneratedImage(host(IImageExportSetup.class), "front"));
		assertEquals(Map.of("front", image), article.getImages());
	}

	@Test
	void copiedArticlePastesIntoAnotherBasket() throws Exception {
		final IProject project = newProject(true);
		final IBasketConfig config = newBasketConfig(project);
		final IBasket source = BasketFactory.newInstance(project, host(IOFMLManager.class), config).get();
		final BItemId articleId = insertDesk(source);
		final StringWriter buffer = new StringWriter();
		source.copy(source.prepareForCutOrCopy(List.of(articleId), Flags.empty(), true), new BasketCopyOptions(), buffer);

		final IBasket target = BasketFactory.newInstance(project, host(IOFMLManager.class), config).get();
		final List<BItemId> pasted = target.paste(null, null,
				new ByteArrayInputStream(buffer.toString().getBytes(StandardCharsets.UTF_8)), Flags.empty());
		assertEquals(pasted, target.getSubItemIds(null, target.getTopFolderId()));
		assertDesk(project, (IUserArticleItem)target.getItem(pasted.get(0)), true);
	}

	/** Asked for original ids, a paste gives each pasted id followed by the id it was copied from. */
	@Test
	void pasteReturnsTheOriginalIdsWhenAsked() throws Exception {
		final IProject project = newProject(true, "egr.eai.basket.MultiplePositions");
		final IBasket basket = BasketFactory.newInstance(project, host(IOFMLManager.class), newBasketConfig(project)).get();
		final BItemId articleId = insertDesk(basket);
		final StringWriter buffer = new StringWriter();
		basket.copy(basket.prepareForCutOrCopy(List.of(articleId), Flags.empty(), true), new BasketCopyOptions(), buffer);
		final List<BItemId> pasted = basket.paste(null, null,
				new ByteArrayInputStream(buffer.toString().getBytes(StandardCharsets.UTF_8)), PasteFlag.ReturnOriginalItemIds.flags());
		assertEquals(List.of(basket.getSubItemIds(null, basket.getTopFolderId()).get(1), articleId), pasted);
	}

	/** A cut folder leaves the basket with its articles, and a paste gives them back once. */
	@Test
	void cutFolderTakesItsArticlesAlong() throws Exception {
		final IProject project = newProject(true, "egr.eai.basket.MultiplePositions", "egr.eai.basket.MultiItemCopyPaste");
		final IBasket basket = BasketFactory.newInstance(project, host(IOFMLManager.class), newBasketConfig(project)).get();
		final BItemId folder = basket.insertFolder(null, null, PlainText.of("Office"));
		basket.insertUserArticle(folder, null, PlainText.of("Desk"));
		final StringWriter buffer = new StringWriter();
		assertTrue(basket.cut(basket.prepareForCutOrCopy(List.of(folder), Flags.empty(), false), new BasketCopyOptions(), buffer));
		assertEquals(List.of(), basket.getSubItemIds(null, basket.getTopFolderId()));
		final List<BItemId> pasted = basket.paste(null, null,
				new ByteArrayInputStream(buffer.toString().getBytes(StandardCharsets.UTF_8)), Flags.empty());
		assertEquals(pasted, basket.getSubItemIds(null, basket.getTopFolderId()));
		assertEquals(1, basket.getSubItemIds(null, pasted.get(0)).size());
	}

	/** A basket file read again by its session keeps the default value its known column has. */
	@Test
	void knownColumnKeepsItsDefaultValue(@TempDir Path dir) throws Exception {
		final IProject project = newProject(false);
		final IBasketConfig config = newBasketConfig(project);
		final IBasket basket = BasketFactory.newInstance(project, host(IOFMLManager.class), config).get();
		final IBasketColumn column = config.addColumn(ColumnId.NULL, ColumnType.Text, "note", "Note");
		column.setDefaultValue("n/a");
		final Path file = dir.resolve("basket.bsk");
		basket.save(file, new BasketSaveOptions());
		BasketFactory.newInstance(project, host(IOFMLManager.class), config).get().load(file);
		assertEquals("n/a", config.getColumn(column.getId()).getDefaultValue());
	}

	/**
	 * A basket file holds the purchase and sales totals of a set article each as its own, and
	 * leaves out the price calculations it is asked to omit.
	 */
	@Test
	void savedPriceDataFollowsItsKinds(@TempDir Path dir) throws Exception {
		final IProject project = newProject(true, "egr.eai.basket.MultiplePositions", "egr.eai.basket.SetArticles",
				"egr.eai.basket.PriceCalculation");
		final IBasket basket = BasketFactory.newInstance(project, host(IOFMLManager.class), newBasketConfig(project)).get();
		final BItemId folder = basket.insertFolder(null, null, PlainText.of("Office"));
		final IUserArticleItem desk = (IUserArticleItem)basket.getItem(basket.insertUserArticle(folder, null, PlainText.of("Desk")));
		desk.setPDPurchasePrice(PURCHASE, false);
		desk.setPDSalesPrice(SALE, false);
		basket.convertToSetArticle(folder, Flags.empty());
		basket.addPriceCalculation("STANDARD");
		final BasketSaveOptions options = new BasketSaveOptions();
		options.setOmittedCalculations(List.of("STANDARD"));
		final Path file = dir.resolve("basket.bsk");
		basket.save(file, options);
		final String saved = Files.readString(file);
		assertTrue(saved.contains("<totalPrice type='purchase' currency='USD' value='200.00'/>"), saved);
		assertTrue(saved.contains("<totalPrice type='sale' currency='USD' value='250.00'/>"), saved);
		assertFalse(saved.contains("docCalculation"), saved);
	}

	private static final Money PURCHASE = new Money(new BigDecimal("200.00"), Currency.getInstance("USD"));
	private static final Money SALE = new Money(new BigDecimal("250.00"), Currency.getInstance("USD"));

	/** Inserts the user article A100 "Desk A", two of them, bought at 200.00 and sold at 250.00. */
	private static BItemId insertDesk(IBasket basket) throws Exception {
		final BItemId id = basket.insertUserArticle(null, null, PlainText.of("Desk A"));
		final IUserArticleItem desk = (IUserArticleItem)basket.getItem(id);
		desk.setArticleSpec(ArtSpecType.Base, "A100", false);
		desk.setPDPurchasePrice(PURCHASE, false);
		desk.setPDSalesPrice(SALE, false);
		((IBasketArticleItem)desk).setQuantity(Decimal64.valueOf(2), false);
		return id;
	}

	private static void assertDesk(IProject project, IUserArticleItem desk, boolean withPrices) throws Exception {
		assertEquals("Desk A", desk.getDescription(DescrType.Short, project.getEffectiveLanguages()).toPlainString());
		assertEquals("A100", desk.getArticleSpec(ArtSpecType.Base));
		assertEquals(Decimal64.valueOf(2), desk.getQuantity());
		assertEquals(withPrices ? PURCHASE : Money.NULL, desk.getPDPurchasePrice());
		assertEquals(withPrices ? SALE : Money.NULL, desk.getPDSalesPrice());
	}

	/**
	 * Without the feature egr.eai.basket.MultiplePositions a basket holds one position, as a basket
	 * file is read back only so: a second insert is refused, one after a delete is not.
	 */
	@Test
	void aSecondPositionNeedsItsFeature() throws Exception {
		final IProject project = newProject(false);
		final IBasket basket = BasketFactory.newInstance(project, host(IOFMLManager.class), newBasketConfig(project)).get();
		final BItemId chair = basket.insertUserArticle(null, null, PlainText.of("Chair"));
		final BItemId top = basket.getTopFolderId();
		assertThrows(FeatureNotEnabledException.class, () -> basket.insertUserArticle(null, null, PlainText.of("Desk")));
		assertEquals(MoveItemsResult.NoPredecessor, basket.moveItemsUp(List.of(chair)));
		// An insert position must be a child of the father it is given with.
		assertThrows(InvalidInsertPositionException.class, () -> basket.insertFolder(chair, chair, PlainText.of("Office")));
		basket.deleteItems(List.of(chair), Flags.empty());
		final BItemId desk = basket.insertUserArticle(null, null, PlainText.of("Desk"));
		assertEquals(List.of(desk), basket.getSubItemIds(null, top));
	}

	/**
	 * Merging takes user articles by their merge digests: the two equal desks become the first of
	 * them with the summed quantity, the other chair stays as it is.
	 */
	@Test
	void equalArticlesMergeIntoOne() throws Exception {
		final IProject project = newProject(false, "egr.eai.basket.MultiplePositions");
		final IBasket basket = BasketFactory.newInstance(project, host(IOFMLManager.class), newBasketConfig(project)).get();
		final BItemId desk = insertDesk(basket);
		final BItemId otherDesk = insertDesk(basket);
		((IBasketArticleItem)basket.getItem(otherDesk)).setQuantity(Decimal64.valueOf(3), false);
		final BItemId chair = basket.insertUserArticle(null, null, PlainText.of("Chair B"));
		((IUserArticleItem)basket.getItem(chair)).setArticleSpec(ArtSpecType.Base, "B200", false);
		try (DefaultBasketChangeListener changes = DefaultBasketChangeListener.newInstance(basket)) {
			basket.mergeBasketArticles(List.of(desk, otherDesk, chair));
			assertEquals(Set.of(otherDesk), changes.getRemovedItems());
		}
		assertEquals(List.of(desk, chair), basket.getSubItemIds(null, basket.getTopFolderId()));
		assertEquals(Decimal64.valueOf(5), ((IBasketArticleItem)basket.getItem(desk)).getQuantity());
		assertEquals(Decimal64.valueOf(1), ((IBasketArticleItem)basket.getItem(chair)).getQuantity());
	}

	/** The application of a basket configuration is released once nothing else holds it. */
	@Test
	void droppedApplicationIsReleased() throws Exception {
		final WeakReference<IApplication> app = configuredApplication();
		for (int i = 0; i < 100 && app.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(app.get());
	}

	private static WeakReference<IApplication> configuredApplication() throws Exception {
		final IProject project = newProject(false);
		newBasketConfig(project);
		return new WeakReference<>(project.getSession().getApplication());
	}

	/**
	 * The session's standard basket configuration. Its default currency comes from the default
	 * locale, which names a country where the server runs, as its start scripts set one.
	 */
	static IBasketConfig newBasketConfig(IProject project) throws Exception {
		final java.util.Locale old = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.US);
		try {
			return StandardBasketConfigFactory.newInstance(project.getSession()).get();
		}
		finally {
			java.util.Locale.setDefault(old);
		}
	}

	/**
	 * The project, session and application the basket runs in, with or without the features of
	 * price data in basket files and those named, answering what the host program would set up for it.
	 */
	static IProject newProject(boolean priceData, String... enabledFeatures) throws Exception {
		final Locale locale = new Locale("en_US");
		final IFeatureSet features = (IFeatureSet)Proxy.newProxyInstance(BasketTest.class.getClassLoader(),
				new Class<?>[] { IFeatureSet.class }, (proxy, method, args) -> priceData
						&& (args[0].equals("egr.eai.basket.obx.WritePriceData") || args[0].equals("egr.eai.basket.obx.ReadPriceData"))
						|| List.of(enabledFeatures).contains(args[0]));
		final IApplication app = (IApplication)Proxy.newProxyInstance(BasketTest.class.getClassLoader(),
				new Class<?>[] { IApplication.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getLocale" -> locale;
				case "getVendorKey" -> "test";
				case "getApplicationKey" -> "BasketTest";
				case "getVersion" -> new Version(1, 0);
				case "getFeatureSet" -> features;
				case "getEtcDir" -> Path.of("src/main/dist/etc");
				default -> HOST.invoke(proxy, method, args);
				});
		final UUID sessionId = UUID.randomUUID();
		final ISession session = (ISession)Proxy.newProxyInstance(BasketTest.class.getClassLoader(),
				new Class<?>[] { ISession.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getApplication" -> app;
				case "getSessionId" -> sessionId;
				case "getLocale" -> locale;
				case "getSessionProperty" -> args[0].equals("egr.eai.basket.preserve_price_date") ? Boolean.FALSE : null;
				case "isKnownObjectURI" -> true;
				case "getSessionService" -> throw new ServiceNotSupportedException((Class<?>)args[0]);
				case "tryGetSessionService" -> null;
				default -> answer(method.getReturnType());
				});
		return (IProject)Proxy.newProxyInstance(BasketTest.class.getClassLoader(),
				new Class<?>[] { IProject.class }, (proxy, method, args) -> switch (method.getName()) {
				case "getSession" -> session;
				case "getEffectiveLanguages" -> new LanguageList("en");
				case "getLanguage" -> "en";
				default -> answer(method.getReturnType());
				});
	}

	/**
	 * A host object of the given interface: configuration data come from their default supplier,
	 * and every other call gets an empty answer.
	 */
	@SuppressWarnings("unchecked")
	static <T> T host(Class<T> type) {
		return (T)Proxy.newProxyInstance(BasketTest.class.getClassLoader(), new Class<?>[] { type }, HOST);
	}

	private static final InvocationHandler HOST = (proxy, method, args) -> {
					switch (method.getName()) {
					case "getConfigurationData":
						return ((Supplier<?>)args[1]).get();
					case "getAppService":
					case "getSessionService":
						throw new ServiceNotSupportedException((Class<?>)args[0]);
					case "tryGetAppService":
					case "tryGetSessionService":
						return null;
					default:
						break;
					}
					if (method.isDefault()) {
						return InvocationHandler.invokeDefault(proxy, method, args);
					}
					return answer(method.getReturnType());
				};

	private static Object answer(Class<?> type) {
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class || type == long.class || type == double.class) {
			return type == int.class ? (Object)0 : type == long.class ? (Object)0L : (Object)0.0;
		}
		if (type == String.class) {
			return "";
		}
		if (type == java.time.ZoneId.class) {
			return java.time.ZoneOffset.UTC;
		}
		if (type == Currency.class) {
			return Currency.getInstance("EUR");
		}
		if (type == LanguageList.class) {
			return new LanguageList("en");
		}
		if (type == Optional.class) {
			return Optional.empty();
		}
		if (type == SortedSet.class) {
			return new TreeSet<>();
		}
		if (type == Set.class) {
			return Set.of();
		}
		if (type == List.class || type == Collection.class) {
			return List.of();
		}
		if (type == Map.class) {
			return Map.of();
		}
		if (type.isEnum()) {
			return type.getEnumConstants()[0];
		}
		if (type.isInterface()) {
			return host(type);
		}
		return null;
	}
}
