package open.batoru.data;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * This class loads the card definitions and looks cards up by image set.
 * <p>
 * The card definitions are the classes of package {@code open.batoru.data.cards}: {@link Card}
 * subclasses with a public no-arg constructor that fill in the card data, image sets included.
 * Each one is created once, and all its image sets lead to that one object.
 */
public final class CardLoader {
    /**
     * The package holding the card definitions.
     */
    private static final String PACKAGE_CARDS = "open.batoru.data.cards";

    private static volatile List<Card> listCards = Collections.emptyList();
    private static volatile Map<String, Card> mapImageSets = Collections.emptyMap();

    /**
     * Loads the card definitions from package {@code open.batoru.data.cards}, found in the classpath
     * directories and JAR files, in the order of their class names.
     * Loading again replaces the previous card objects.
     */
    public static void load() {
        List<Card> cards = new ArrayList<>();
        Map<String, Card> imageSets = new HashMap<>();

        for (String className : findCardClassNames()) {
            Card cardObject;
            try {
                Class<?> cardClass = Class.forName(className, true, CardLoader.class.getClassLoader());
                if (!Card.class.isAssignableFrom(cardClass) || Modifier.isAbstract(cardClass.getModifiers())) {
                    continue;
                }
                cardObject = (Card) cardClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                System.err.println("Error: Failed to load card " + className + ": " + ex);
                continue;
            }

            if (cardObject.getImageSets().getImageSetsNum() == 0) {
                System.err.println("Warning: Card " + className + " has no image set. Ignored.");
                continue;
            }

            cards.add(cardObject);
            for (String imageSet : cardObject.getImageSets().getDataArray()) {
                imageSets.put(imageSet, cardObject);
            }
        }

        listCards = Collections.unmodifiableList(cards);
        mapImageSets = Collections.unmodifiableMap(imageSets);
    }

    /**
     * Lists the classes of the card definitions package in every classpath location of the package
     * (directories and JAR files). Nested classes are left out.
     * @return the fully qualified class names, sorted.
     */
    private static Set<String> findCardClassNames() {
        String packagePath = PACKAGE_CARDS.replace('.', '/');
        Set<Path> locations = new LinkedHashSet<>();
        Set<String> classNames = new TreeSet<>();

        try {
            Enumeration<URL> urls = CardLoader.class.getClassLoader().getResources(packagePath);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (url.getProtocol().equals("jar")) {
                    locations.add(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
                } else if (url.getProtocol().equals("file")) {
                    Path location = Path.of(url.toURI());
                    for (int i = packagePath.split("/").length; i > 0; --i) {
                        location = location.getParent();
                    }
                    locations.add(location);
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException ex) {
            System.err.println("Error: Failed to find the card definitions: " + ex);
        }

        for (Path location : locations) {
            try {
                if (Files.isDirectory(location)) {
                    Path directory = location.resolve(packagePath);
                    if (Files.isDirectory(directory)) {
                        try (Stream<Path> files = Files.list(directory)) {
                            files.forEach(file -> addCardClassName(classNames, file.getFileName().toString()));
                        }
                    }
                } else {
                    try (JarFile jarFile = new JarFile(location.toFile())) {
                        jarFile.stream().map(JarEntry::getName)
                            .filter(name -> name.startsWith(packagePath + "/") && name.indexOf('/', packagePath.length() + 1) == -1)
                            .forEach(name -> addCardClassName(classNames, name.substring(packagePath.length() + 1)));
                    }
                }
            } catch (IOException | RuntimeException ex) {
                System.err.println("Error: Failed to read the card definitions in " + location + ": " + ex);
            }
        }

        return classNames;
    }

    /**
     * Adds the class name of a top-level class file of the card definitions package.
     * @param classNames the set of class names.
     * @param fileName the file name within the package.
     */
    private static void addCardClassName(Set<String> classNames, String fileName) {
        if (fileName.endsWith(".class") && fileName.indexOf('$') == -1) {
            classNames.add(PACKAGE_CARDS + "." + fileName.substring(0, fileName.length() - ".class".length()));
        }
    }

    /**
     * Use this method to retrieve the card of an image set.
     * @param imageSet the image set code.
     * @return the card object shared by all its image sets, or null for an unknown image set.
     */
    public static Card getCardByImageSet(String imageSet) {
        return mapImageSets.get(imageSet);
    }

    /**
     * Use this method to retrieve all cards.
     * @return the unmodifiable list of card objects, one per card, in loading order.
     */
    public static List<Card> getDataCardObjects() {
        return listCards;
    }

    /**
     * Use this method to retrieve the number of cards.
     * @return the number of card objects.
     */
    public static int getTotalCards() {
        return listCards.size();
    }

    /**
     * Use this method to retrieve the mask type of an image set.
     * @param imageSet the image set code.
     * @return the mask type, {@link CardDataImageSet.MaskType#NONE} for ordinary and unknown image sets.
     */
    public static CardDataImageSet.MaskType getImageSetMaskType(String imageSet) {
        Card cardObject = mapImageSets.get(imageSet);
        return cardObject != null ? cardObject.getImageSets().getMaskType(imageSet) : CardDataImageSet.MaskType.NONE;
    }

    private CardLoader() {}
}
