/*
 * Wraps an AIR application descriptor: the Descriptor superclass loads the XML and builds a
 * validator whose class it looks up by the root namespace URI through
 * getValidatorClassNameFromNamespaceUri. Every accessor here reads its value from that validator,
 * casting it to the versioned validator class that owns the value and returning null or false when
 * the validator is not of that class. Validation runs in two stages: validate(params) checks the
 * XML against caller policy, then validateFiles checks the packaged root content and icons, with
 * failIfError called between file stages. Static helpers turn namespace URIs and SWF versions into
 * API version numbers.
 */
package com.adobe.air;

import adobe.abc.APIVersions;

import com.adobe.air.validator.ApplicationDescriptorValidator;
import com.adobe.air.validator.ApplicationDescriptorValidator10;
import com.adobe.air.validator.ApplicationDescriptorValidator20;
import com.adobe.air.validator.ApplicationDescriptorValidator25;
import com.adobe.air.validator.ApplicationDescriptorValidator26;
import com.adobe.air.validator.ApplicationDescriptorValidator30;
import com.adobe.air.validator.ApplicationDescriptorValidator31;
import com.adobe.air.validator.ApplicationDescriptorValidator32;
import com.adobe.air.validator.DescriptorValidationException;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NodeList;

public class ApplicationDescriptor extends Descriptor {
  public static final List<String> ALL_SUPPORTED_LANGUAGES = Arrays
      .asList(new String[] { "cs", "de", "en", "es", "fr", "it", "ja", "ko",
          "nl", "pl", "pt", "ru", "sv", "tr", "zh" });
  public static final String NAMESPACE_1_0 = "http://ns.adobe.com/air/application/1.0";
  public static final String NAMESPACE_1_1 = "http://ns.adobe.com/air/application/1.1";
  public static final String NAMESPACE_1_5 = "http://ns.adobe.com/air/application/1.5";
  public static final String NAMESPACE_1_5_1 = "http://ns.adobe.com/air/application/1.5.1";
  public static final String NAMESPACE_1_5_2 = "http://ns.adobe.com/air/application/1.5.2";
  public static final String NAMESPACE_1_5_3 = "http://ns.adobe.com/air/application/1.5.3";
  public static final String NAMESPACE_2_0 = "http://ns.adobe.com/air/application/2.0";
  public static final String NAMESPACE_2_5 = "http://ns.adobe.com/air/application/2.5";
  public static final String NAMESPACE_2_6 = "http://ns.adobe.com/air/application/2.6";
  public static final String NAMESPACE_2_7 = "http://ns.adobe.com/air/application/2.7";
  public static final String NAMESPACE_3_0 = "http://ns.adobe.com/air/application/3.0";
  public static final String NAMESPACE_3_1 = "http://ns.adobe.com/air/application/3.1";
  public static final String NAMESPACE_3_2 = "http://ns.adobe.com/air/application/3.2";
  public static final String NAMESPACE_3_3 = "http://ns.adobe.com/air/application/3.3";
  /**
   * Kept in ascending string order so Arrays.binarySearch works on it; an array index stands for a
   * descriptor version, so namespaceCompare and validate compare versions by index. A new
   * namespace must be placed where it keeps the sort order.
   */
  private static final String[] NAMESPACES = { NAMESPACE_1_0, NAMESPACE_1_1,
      NAMESPACE_1_5, NAMESPACE_1_5_1, NAMESPACE_1_5_2, NAMESPACE_1_5_3,
      NAMESPACE_2_0, NAMESPACE_2_5, NAMESPACE_2_6, NAMESPACE_2_7,
      NAMESPACE_3_0, NAMESPACE_3_1, NAMESPACE_3_2, NAMESPACE_3_3 };
  /**
   * Namespace URI to validator class name, read by getValidatorClassNameFromNamespaceUri; a URI
   * missing from this map yields null there.
   */
  private static final Map<String, String> NAMESPACE_CLASSNAMES;
  /**
   * Namespace URI to API version number, read by GetAPIVersionForNSURI and GetPlatformAPIVersion.
   */
  private static final Map<String, Integer> NAMESPACE_APIVERSIONS;

  static {
    // Both maps are filled in temporary HashMaps and then wrapped unmodifiable, so nothing can
    // change them after class initialisation.
    Map<String, String> tempMap = new HashMap<String, String>();
    tempMap.put(NAMESPACE_1_0,
        "com.adobe.air.validator.ApplicationDescriptorValidator10");
    tempMap.put(NAMESPACE_1_1,
        "com.adobe.air.validator.ApplicationDescriptorValidator11");
    tempMap.put(NAMESPACE_1_5,
        "com.adobe.air.validator.ApplicationDescriptorValidator15");
    tempMap.put(NAMESPACE_1_5_1,
        "com.adobe.air.validator.ApplicationDescriptorValidator151");
    tempMap.put(NAMESPACE_1_5_2,
        "com.adobe.air.validator.ApplicationDescriptorValidator152");
    tempMap.put(NAMESPACE_1_5_3,
        "com.adobe.air.validator.ApplicationDescriptorValidator153");
    tempMap.put(NAMESPACE_2_0,
        "com.adobe.air.validator.ApplicationDescriptorValidator20");
    tempMap.put(NAMESPACE_2_5,
        "com.adobe.air.validator.ApplicationDescriptorValidator25");
    tempMap.put(NAMESPACE_2_6,
        "com.adobe.air.validator.ApplicationDescriptorValidator26");
    tempMap.put(NAMESPACE_2_7,
        "com.adobe.air.validator.ApplicationDescriptorValidator27");
    tempMap.put(NAMESPACE_3_0,
        "com.adobe.air.validator.ApplicationDescriptorValidator30");
    tempMap.put(NAMESPACE_3_1,
        "com.adobe.air.validator.ApplicationDescriptorValidator31");
    tempMap.put(NAMESPACE_3_2,
        "com.adobe.air.validator.ApplicationDescriptorValidator32");
    tempMap.put(NAMESPACE_3_3,
        "com.adobe.air.validator.ApplicationDescriptorValidator33");
    NAMESPACE_CLASSNAMES = Collections.unmodifiableMap(tempMap);

    Map<String, Integer> versionsTempMap = new HashMap<String, Integer>();
    versionsTempMap.put(NAMESPACE_1_0, APIVersions.kApiVersion_AIR_1_0);
    // The 1.1 namespace shares the 1.0 API version, so both URIs give the same number.
    versionsTempMap.put(NAMESPACE_1_1, APIVersions.kApiVersion_AIR_1_0);
    versionsTempMap.put(NAMESPACE_1_5, APIVersions.kApiVersion_AIR_1_5);
    versionsTempMap.put(NAMESPACE_1_5_1, APIVersions.kApiVersion_AIR_1_5_1);
    versionsTempMap.put(NAMESPACE_1_5_2, APIVersions.kApiVersion_AIR_1_5_2);
    // The 1.5.3 namespace shares the 1.5.2 API version.
    versionsTempMap.put(NAMESPACE_1_5_3, APIVersions.kApiVersion_AIR_1_5_2);
    versionsTempMap.put(NAMESPACE_2_0, APIVersions.kApiVersion_AIR_2_0);
    versionsTempMap.put(NAMESPACE_2_5, APIVersions.kApiVersion_AIR_2_5);
    versionsTempMap.put(NAMESPACE_2_6, APIVersions.kApiVersion_AIR_2_6);
    versionsTempMap.put(NAMESPACE_2_7, APIVersions.kApiVersion_AIR_2_7);
    versionsTempMap.put(NAMESPACE_3_0, APIVersions.kApiVersion_AIR_3_0);
    versionsTempMap.put(NAMESPACE_3_1, APIVersions.kApiVersion_AIR_3_1);
    versionsTempMap.put(NAMESPACE_3_2, APIVersions.kApiVersion_AIR_3_2);
    versionsTempMap.put(NAMESPACE_3_3, APIVersions.kApiVersion_AIR_3_3);
    NAMESPACE_APIVERSIONS = Collections.unmodifiableMap(versionsTempMap);
  }

  public static final String PROFILE_DESKTOP = "desktop";
  public static final String PROFILE_EXTENDED_DESKTOP = "extendedDesktop";
  public static final String PROFILE_MOBILE_DEVICE = "mobileDevice";
  public static final String PROFILE_EXTENDED_MOBILE_DEVICE = "extendedMobileDevice";
  public static final String PROFILE_TV = "tv";
  public static final String PROFILE_EXTENDED_TV = "extendedTV";

  /**
   * Caller policy for validate; fields are public and can be changed after construction, and the
   * field defaults matter only for allowAllowBrowserInvocation, which the five-argument
   * constructor leaves at true.
   */
  public static class ValidationParams {
    public String minimumNamespace = NAMESPACE_1_0;
    public String minimumNamespaceForExtensions = NAMESPACE_2_5;
    /**
     * An empty array means no profile is required; otherwise the descriptor must support at least
     * one of the listed profiles.
     */
    public String[] requiredProfiles = new String[0];
    public boolean allowHTML = true;
    public boolean allowCrushedPNG = true;
    public boolean allowAllowBrowserInvocation = true;

    public ValidationParams(String minimumNamespace,
        String minimumNamespaceForExtensions, String[] requiredProfiles,
        boolean allowHTML, boolean allowCrushedPNG) {
      this.minimumNamespace = minimumNamespace;
      this.minimumNamespaceForExtensions = minimumNamespaceForExtensions;
      this.requiredProfiles = requiredProfiles;
      this.allowHTML = allowHTML;
      this.allowCrushedPNG = allowCrushedPNG;
    }

    /**
     * Same as the five-argument form but also sets whether allowBrowserInvocation may be enabled
     * in the descriptor.
     */
    public ValidationParams(String minimumNamespace,
        String minimumNamespaceForExtensions, String[] requiredProfiles,
        boolean allowHTML, boolean allowCrushedPNG,
        boolean allowAllowBrowserInvocation) {
      this(minimumNamespace, minimumNamespaceForExtensions, requiredProfiles,
          allowHTML, allowCrushedPNG);
      this.allowAllowBrowserInvocation = allowAllowBrowserInvocation;
    }
  }

  /**
   * Parses and validates the descriptor on construction, as the single-argument forms pass true
   * for validate.
   */
  public ApplicationDescriptor(File descriptorFile)
      throws DescriptorValidationException {
    super(descriptorFile, true);

  }

  public ApplicationDescriptor(InputStream descriptor)
      throws DescriptorValidationException {
    super(descriptor, true);
  }

  /*
   * Allows the caller to choose whether the descriptor is validated on construction.
   */
  public ApplicationDescriptor(File descriptorFile, boolean validate)
      throws DescriptorValidationException {
    super(descriptorFile, validate);
  }

  public ApplicationDescriptor(InputStream in, boolean validate)
      throws DescriptorValidationException {
    super(in, validate);
  }

  /**
   * Perform validation of application descriptor and all referenced files.
   * 
   * @param params
   *          Validation parameters
   * @param files
   *          Files from within the application package
   * @throws DescriptorValidationException
   */
  public void validate(ValidationParams params,
      SortedMap<String, File> files) throws DescriptorValidationException {
    // Kick off XML validation.
    validate(params);

    boolean allowHTML = params.allowHTML;
    // Only validators of the ApplicationDescriptorValidator20 class know profiles; for others HTML
    // stays as the caller allowed it.
    if (allowHTML && (_validator instanceof ApplicationDescriptorValidator20)) {
      // HTML content is not allowed for apps supporting only the tv profile.
      int numProfiles = ((ApplicationDescriptorValidator20) _validator)
          .supportedProfiles().size();
      // HTML is turned off only when the tv profile is the sole profile, e.g. profiles {tv} gives
      // 1 profile with tv present, so false; {tv, desktop} gives 2, so true.
      allowHTML = (numProfiles != 1) || !hasProfile(PROFILE_TV);
    }
    // Kick off validation of app files.
    validateFiles(files, allowHTML, params.allowCrushedPNG);
  }

  /**
   * Perform validation of application descriptor.
   * 
   * @param params
   *          Validation parameters
   * @throws DescriptorValidationException
   */
  public void validate(ValidationParams params)
      throws DescriptorValidationException {
    // Check minimum required version of descriptor namespace.
    if (Arrays.binarySearch(NAMESPACES, _document.getDocumentElement()
        .getNamespaceURI()) < Arrays.binarySearch(NAMESPACES,
        params.minimumNamespace)) {
      // Both sides are binarySearch indices into NAMESPACES, e.g. a 2.0 descriptor (index 6) with
      // minimum 2.5 (index 7) reports the error with "2.5" as its argument.
      dispatchError(ErrorCodes.NS_VERSION_TOO_LOW, -1, -1,
          new String[] { getVersionFromNamespace(params.minimumNamespace) });
    }

    // Any one matching profile is enough; the error names all required profiles joined by ", ".
    if (params.requiredProfiles.length > 0) {
      boolean foundProfile = false;
      for (String profile : params.requiredProfiles) {
        if (hasProfile(profile)) {
          foundProfile = true;
          break;
        }
      }
      if (!foundProfile) {
        dispatchError(ErrorCodes.REQUIRED_PROFILE_NOT_SUPPORTED, -1, -1,
            new String[] { Utils.stringJoin(params.requiredProfiles, ", ") });
      }
    }

    // Check namespace version for use of extensions = required versions
    if ((getRequiredExtensions() != null) && (getRequiredExtensions()
        .size() > 0)) {
      // A null minimum means extensions are not accepted at all, whatever the descriptor
      // namespace; otherwise the descriptor namespace must be at or above that minimum.
      if (params.minimumNamespaceForExtensions == null) {
        dispatchError(ErrorCodes.DESCRIPTOR_EXTENSIONS_NOT_SUPPORTED_AIR);
      } else if (namespaceCompare(params.minimumNamespaceForExtensions) < 0) {
        // The argument is the minimum version text taken from the URI, such as "2.5".
        dispatchError(ErrorCodes.DESCRIPTOR_EXTENSIONS_NOT_SUPPORTED_NAMESPACE, -1, -1,
            new String[] {
                getVersionFromNamespace(params.minimumNamespaceForExtensions)
            });
      }
    }

    // Check for allowBrowserInvocation.
    if (!params.allowAllowBrowserInvocation
        && ((ApplicationDescriptorValidator10) _validator)
            .allowBrowserInvocation()) {
      // Raised only when the caller forbids it and the descriptor enables browser invocation; the
      // cast assumes every validator is an ApplicationDescriptorValidator10.
      dispatchError(ErrorCodes.DESCRIPTOR_BROWSER_INVOKE_NOT_SUPPORTED);
    }

    // It is illegal to set depthAndStencil for non-direct apps.
    if (_validator instanceof ApplicationDescriptorValidator32) {
      String renderMode = ((ApplicationDescriptorValidator32) _validator)
          .renderMode();
      // A depthAndStencil value of true or false both count as set, so any explicit value with a
      // render mode other than "direct" is an error that names the render mode.
      if (depthAndStencil() != null && !renderMode.equals("direct")) {
        dispatchError(ErrorCodes.DESCRIPTOR_DEPTH_AND_STENCIL_UNEXPECTED, -1, -1, new String[] { renderMode });
      }
    }
  }

  /**
   * Finds the root content file among the packaged files through the validator and returns the SWF
   * version read from it by Utils.getSWFVersion.
   */
  public int getApplicationRootSWFVersion(SortedMap<String, File> files)
      throws InvalidInputException {
    File rootContent = getValidator().getRootContentFile(files);
    return Utils.getSWFVersion(rootContent);
  }

  /**
   * Validate all files.
   * 
   * @param files
   *          Files from within the application package
   * @param allowHTML
   *          Whether HTML root content is allowed
   * @param allowCrushedPNG
   *          Whether crushed PNG images are allowed
   * @throws DescriptorValidationException
   */
  private void validateFiles(SortedMap<String, File> files, boolean allowHTML,
      boolean allowCrushedPNG) throws DescriptorValidationException {
    // The validator exists only once the XML has been processed, so file checks must follow XML
    // validation.
    if (_validator == null) {
      throw new IllegalStateException(
          "Tried to validate a descriptor's files before its xml");
    }
    // Errors already dispatched during XML validation are checked first, so the file checks are
    // reached only if failIfError returns.
    failIfError();
    // The validators receive their own TreeMap copy of the file map rather than the caller's map.
    TreeMap<String, File> validatorSources = new TreeMap<String, File>();
    validatorSources.putAll(files);
    // Root content is checked before images, with failIfError between them, so image validation
    // runs only after the root content stage passes.
    getValidator().validateRootContentFile(validatorSources, allowHTML);
    failIfError();
    getValidator().validateImageFiles(validatorSources, allowCrushedPNG);
    failIfError();
  }

  /**
   * Validators without profile support are treated as desktop only, so only "desktop" returns true
   * for them.
   */
  private boolean hasProfile(String profile) throws DescriptorValidationException {
    if (_validator instanceof ApplicationDescriptorValidator20) {
      return ((ApplicationDescriptorValidator20) _validator)
          .supportedProfiles().contains(profile);
    } else {
      return PROFILE_DESKTOP.equals(profile);
    }
  }

  /**
   * Validates one icon image from a stream, then checks for dispatched errors at once.
   */
  public void validateIcon(InputStream source, String path,
      boolean allowCrushedPNG) throws DescriptorValidationException {
    getValidator().validateImage(source, path, allowCrushedPNG);
    failIfError();
  }

  /**
   * Validates root content from a stream, then checks for dispatched errors at once.
   */
  public void validateInitialContent(InputStream source, boolean allowHTML)
      throws DescriptorValidationException {
    getValidator().validateRootContentFile(source, allowHTML);
    failIfError();
  }

  public String filename() {
    return ((ApplicationDescriptorValidator10) _validator).filename();
  }

  /**
   * If initialWindow has a title, use it. If not, fall back on the
   * application name.
   */
  public String initialWindowTitle() {
    String value = ((ApplicationDescriptorValidator10) _validator)
        .initialWindowTitle();
    // A null or empty title falls back to name(), which may in turn fall back to filename().
    return (value == null || value.length() == 0) ? name() : value;
  }

  /**
   * Sometimes the application has no name, in which case we use the filename.
   */
  public String name() {
    String value = ((ApplicationDescriptorValidator10) _validator).name();
    // Unlike the title check, the name is trimmed first, so a name of only spaces also falls back
    // to filename().
    return (value == null || value.trim().length() == 0) ? filename() : value;
  }

  /**
   * Builds the language-to-name map once and caches it in _localizedNames; later calls return the
   * same map, so changes made to it by a caller persist.
   */
  public Map<String, String> localizedNames() {
    if (_localizedNames == null) {
      _localizedNames = new HashMap<String, String>();
      NodeList textList = _document.getElementsByTagName("text");
      for (int i = 0; i < textList.getLength(); i++) {
        // Only text elements directly inside an element with local name "name" count; text
        // elements elsewhere in the document are skipped.
        if (textList.item(i).getParentNode().getLocalName().equals("name")) {
          // The language key is read from the first attribute of the text element, whatever that
          // attribute is named; a repeated language keeps the last text seen.
          String lang = textList.item(i).getAttributes().item(0).getNodeValue();
          String name = textList.item(i).getTextContent();
          _localizedNames.put(lang, name);
        }
      }
    }
    return _localizedNames;
  }

  public String id() {
    return ((ApplicationDescriptorValidator10) _validator).id();
  }

  public String getNamespaceURI() {
    return _document.getDocumentElement().getNamespaceURI();
  }

  public String versionNumber() {
    // Validators of the ApplicationDescriptorValidator25 class give the version number directly;
    // older ones derive it from the free-form version string below.
    if (_validator instanceof ApplicationDescriptorValidator25) {
      return ((ApplicationDescriptorValidator25) _validator).versionNumber();
    } else {
      // Takes up to three digit runs, separated by any non-digit text, from the first place digits
      // appear.
      Pattern pattern = Pattern
          .compile("(\\d+)(?:\\D+(\\d+))?(?:\\D+(\\d+))?");
      Matcher matcher = pattern
          .matcher(((ApplicationDescriptorValidator10) _validator).version());
      String convertedVersion = "";
      // find searches anywhere, so leading text is skipped, e.g. "v1.2" yields groups "1" and "2".
      if (matcher.find()) {

        for (int i = 1; i <= matcher.groupCount(); i++) {
          String match = matcher.group(i);
          if (match != null && match.length() > 0) {
            // Each part is capped at 999, e.g. "1.2.3456" becomes "1.2.999".
            if (Integer.parseInt(match) > 999) {
              convertedVersion += "999" + ".";
            } else {
              convertedVersion += match + ".";
            }
          }
        }

        // Drops the trailing dot added after the last part, e.g. "10" becomes "10.", then "10".
        return convertedVersion.substring(0, convertedVersion.length() - 1);

      } else {
        // A version with no digits at all, e.g. "beta", becomes "1".
        return "1";
      }
    }
  }

  public String versionLabel() {
    if (_validator instanceof ApplicationDescriptorValidator25) {
      // An empty label falls back to the version number; older validators return the raw version
      // string as the label.
      if (((ApplicationDescriptorValidator25) _validator).versionLabel()
          .equals(""))
        return ((ApplicationDescriptorValidator25) _validator).versionNumber();
      else
        return ((ApplicationDescriptorValidator25) _validator).versionLabel();
    } else {
      return ((ApplicationDescriptorValidator10) _validator).version();
    }
  }

  public String copyright() {
    return ((ApplicationDescriptorValidator10) _validator).copyright();
  }

  public Boolean visible() {
    return ((ApplicationDescriptorValidator10) _validator).visible();
  }

  /**
   * Here and in the accessors below, values that a validator class lacks come back as null, or
   * false for useAndroid32bitColorDepth.
   */
  public String aspectRatio() {
    if (_validator instanceof ApplicationDescriptorValidator20) {
      return ((ApplicationDescriptorValidator20) _validator).aspectRatio();
    } else {
      return null;
    }
  }

  public String renderMode() {
    if (_validator instanceof ApplicationDescriptorValidator20) {
      return ((ApplicationDescriptorValidator20) _validator).renderMode();
    } else {
      return null;
    }
  }

  public Boolean depthAndStencil() {
    if (_validator instanceof ApplicationDescriptorValidator32) {
      return ((ApplicationDescriptorValidator32) _validator).depthAndStencil();
    } else {
      return null;
    }
  }

  public String softKeyboardBehavior() {
    if (_validator instanceof ApplicationDescriptorValidator26) {
      return ((ApplicationDescriptorValidator26) _validator)
          .softKeyboardBehavior();
    } else {
      return null;
    }
  }

  public Boolean autoOrients() {
    if (_validator instanceof ApplicationDescriptorValidator20) {
      return ((ApplicationDescriptorValidator20) _validator).autoOrients();
    } else {
      return null;
    }
  }

  public Boolean fullscreen() {
    if (_validator instanceof ApplicationDescriptorValidator20) {
      return ((ApplicationDescriptorValidator20) _validator).fullScreen();
    } else {
      return null;
    }
  }

  /**
   * Looks up the icon path by its size key in the validator's icon map, giving null when no icon
   * of that size is listed.
   */
  public String getIcon(int imageSize) {
    return ((ApplicationDescriptorValidator10) _validator).appIcons().get(
        imageSize);
  }

  public Dimension getIconDimension(String path) {
    return getValidator().getIconDimension(path);
  }

  public List<String> supportedLanguages() {
    if (_validator instanceof ApplicationDescriptorValidator32) {
      return ((ApplicationDescriptorValidator32) _validator)
          .supportedLanguages();
    } else {
      return null;
    }
  }

  /**
   * Returns only the icon paths from the same map that appIconsMap returns whole, without their
   * size keys.
   */
  public Collection<String> appIcons() {
    return ((ApplicationDescriptorValidator10) _validator).appIcons().values();
  }

  public Map<Integer, String> appIconsMap() {
    return ((ApplicationDescriptorValidator10) _validator).appIcons();
  }

  /**
   * Icons come from the base validator's getIcons, unlike appIcons, which reads the size-keyed
   * map.
   */
  public Collection<String> icons() {
    return getValidator().getIcons();
  }

  public String initialContent() {
    return ((ApplicationDescriptorValidator10) _validator).initialContent();
  }

  public int maxSWFVersion() {
    return ((ApplicationDescriptorValidator) _validator).getMaximumSWFVersion();
  }

  public String getLSMinimumSystemVersion() {
    return ((ApplicationDescriptorValidator) _validator)
        .getLSMinimumSystemVersion();
  }

  public String iosInfoAdditions() {
    if (_validator instanceof ApplicationDescriptorValidator20) {
      return ((ApplicationDescriptorValidator20) _validator).infoAdditions();
    } else {
      return null;
    }
  }

  public String iosEntitlements() {
    if (_validator instanceof ApplicationDescriptorValidator31) {
      return ((ApplicationDescriptorValidator31) _validator).iosEntitlements();
    } else {
      return null;
    }
  }

  public String iosDisplayTagVal() {
    if (_validator instanceof ApplicationDescriptorValidator26) {
      return ((ApplicationDescriptorValidator26) _validator).iosDisplayMode();
    } else {
      return null;
    }
  }

  /**
   * True only when the validator is of the ApplicationDescriptorValidator30 class and its colour
   * depth equals its COLOR_32_BIT constant.
   */
  public boolean useAndroid32bitColorDepth() {
    if (_validator instanceof ApplicationDescriptorValidator30) {
      return ((ApplicationDescriptorValidator30) _validator)
          .androidColorDepth().equals(
              ApplicationDescriptorValidator30.COLOR_32_BIT);
    } else {
      return false;
    }
  }

  public String androidManifestInfo() {
    if (_validator instanceof ApplicationDescriptorValidator25) {
      return ((ApplicationDescriptorValidator25) _validator)
          .manifestAdditions();
    } else {
      return null;
    }
  }

  public boolean migrationGracePeriodInEffect() {
    return _validator.migrationGracePeriodInEffect();
  }

  /**
   * Defaults to true when no validator has been built, e.g. when the descriptor was created
   * without validation.
   */
  public boolean usePackageSignatureForTimestamps() {
    boolean result = true;
    if (_validator != null) {
      result = _validator.usePackageSignatureForTimestamps();
    }
    return result;
  }

  @Override
  public byte[] getBytes() {
    return _descriptorBytes;
  }

  /**
   * Compares namespaces in the application descriptor with the passed in namespace and returns the result.
   * 
   * @param compareTo
   *          Namespace to use for comparison
   * @return Positive int if App Descriptor Namespace > Passed in namespace 0 if they are equal Negative if App
   *         Descriptor namespace < Passed in namespace
   */
  public int namespaceCompare(String compareTo) {
    // A namespace missing from NAMESPACES gives a negative binarySearch result, which then feeds
    // into the difference.
    int appDescInx = Arrays.binarySearch(NAMESPACES, _document
        .getDocumentElement().getNamespaceURI());
    int compareInx = Arrays.binarySearch(NAMESPACES, compareTo);
    // Returns the index difference, not just its sign, e.g. a 3.3 descriptor (index 13) against
    // 2.5 (index 7) gives 6.
    return appDescInx - compareInx;
  }

  public String getNamespaceVersion() {
    return getVersionFromNamespace(getNamespaceURI());
  }

  private String getVersionFromNamespace(String namespace) {
    // Takes the text after the last slash, e.g. ".../application/3.1" gives "3.1".
    return namespace.substring(namespace.lastIndexOf('/') + 1);
  }

  /**
   * Gets a collection of the required extension ids. Will be null if the namespace is pre 2.5.
   * 
   * @return Collection of IDs or null
   */
  public Set<String> getRequiredExtensions() {
    // Only validators of the ApplicationDescriptorValidator25 class carry extensions; validate
    // treats null and an empty set alike.
    if (_validator instanceof ApplicationDescriptorValidator25) {
      return ((ApplicationDescriptorValidator25) _validator)
          .getRequiredExtensions();
    }
    return null;
  }

  public String getDescriptorFileName() {
    return _descriptorFileName;
  }

  /**
   * Throws IllegalArgumentException for any URI not listed in NAMESPACE_APIVERSIONS.
   */
  public static int GetAPIVersionForNSURI(String namespaceURI) {
    // Compute the apiVersion of the given namespaceURI.
    Integer uriVersion = ApplicationDescriptor.NAMESPACE_APIVERSIONS
        .get(namespaceURI);
    if (uriVersion == null) {
      throw new IllegalArgumentException("Invalid namespaceURI");
    }
    return uriVersion;
  }

  /**
   * Combines the API version allowed by the descriptor namespace with the one allowed by the SWF
   * version and returns the smaller number.
   */
  public static int GetPlatformAPIVersion(String namespaceURI, int swfVersion) {
    // Compute the apiVersion of the given namespaceURI.
    int apiVersion = APIVersions.kApiVersion_VM_INTERNAL;
    // A null namespace skips the namespace lookup and leaves apiVersion at
    // kApiVersion_VM_INTERNAL, so the SWF side alone, or that constant if lower, decides the
    // result.
    if (namespaceURI != null) {
      Integer uriVersion = ApplicationDescriptor.NAMESPACE_APIVERSIONS
          .get(namespaceURI);
      if (uriVersion == null) {
        throw new IllegalArgumentException("Invalid namespaceURI");
      }
      apiVersion = uriVersion;
    }

    // Compute the swfAPIVersion of the given swfVersion.
    int swfAPIVersion = APIVersions.kApiVersion_VM_INTERNAL;
    // Clamping to 9 means 0 through 8 share the SWF 9 mapping instead of reaching the default
    // branch.
    swfVersion = swfVersion < 9 ? 9 : swfVersion; // SWF 8 and below treated as
                                                  // SWF 9
    switch (swfVersion) {
    case 9:
      swfAPIVersion = APIVersions.kApiVersion_AIR_1_0;
      break;
    case 10:
      swfAPIVersion = APIVersions.kApiVersion_AIR_2_5;
      break;
    case 11:
      swfAPIVersion = APIVersions.kApiVersion_AIR_2_6;
      break;
    case 12:
      swfAPIVersion = APIVersions.kApiVersion_AIR_2_7;
      break;
    case 13:
      swfAPIVersion = APIVersions.kApiVersion_AIR_3_0;
      break;
    case 14:
      swfAPIVersion = APIVersions.kApiVersion_AIR_3_1;
      break;
    case 15:
      swfAPIVersion = APIVersions.kApiVersion_AIR_3_2;
      break;
    case 16:
      swfAPIVersion = APIVersions.kApiVersion_AIR_3_3;
      break;
    // SWF versions above 16 have no mapping and throw IllegalArgumentException.
    default:
      throw new IllegalArgumentException("Invalid swfVersion");
    }
    // E.g. a 3.3 namespace with SWF 13 yields kApiVersion_AIR_3_0 when that constant is lower than
    // kApiVersion_AIR_3_3.
    if (apiVersion > swfAPIVersion) // Always return the lower of the two.
    {
      apiVersion = swfAPIVersion;
    }
    return apiVersion;
  }

  @Override
  protected String getValidatorClassNameFromNamespaceUri(String namespaceUri) {
    // Lets the superclass pick the validator class for a namespace; an unknown URI returns null.
    return NAMESPACE_CLASSNAMES.get(namespaceUri);
  }

  @Override
  protected ApplicationDescriptorValidator getValidator() {
    // Exposes the validator through the common ApplicationDescriptorValidator type used by the
    // file, icon and root content checks.
    return (ApplicationDescriptorValidator) _validator;
  }
}
