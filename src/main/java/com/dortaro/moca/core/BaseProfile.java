package com.dortaro.moca.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCATag;
import com.dortaro.moca.history.Tag;
import com.dortaro.moca.history.TagCollection;
import com.dortaro.moca.utils.SystemInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A persisted profile: auto properties, custom properties, local tags and cloud tags, each kept in
 * its own storage container or collection. The user profile is a BaseProfile; the instance
 * profile (Profile) extends it with its own data.
 */
public class BaseProfile {
    /**
     * Storage container and collection names. Renaming one leaves its previously stored data
     * unread.
     */
    private final String _propsContainer;
    private final String _customPropsContainer;
    private final String _tagsCollection;
    private final String _cloudTagsCollection;

    protected StorageManager _storage;
    protected PropertyContainer _props;
    protected PropertyContainer _customProps;
    protected TagCollection _tags;      // can change during runtime
    protected TagCollection _cloudTags; // tags set by the cloud

    /**
     * Create the profile of a user. Its containers and collections are named after the user id,
     * so they are apart from the instance profile's and from other users'.
     * @param storage the storage to persist profile and local data
     * @param entityId the user id
     */
    public BaseProfile(StorageManager storage, String entityId) {
        this(storage, "user-profile:" + entityId, "user-custom-profile:" + entityId,
                "USER_TAGS:" + entityId, Dimension.USER_CLOUD_TAGS.name() + ":" + entityId);
    }

    /**
     * A new profile starts with empty, non-null containers and collections.
     */
    protected BaseProfile(StorageManager storage, String propsContainer, String customPropsContainer,
                          String tagsCollection, String cloudTagsCollection) {
        _storage = storage;
        _propsContainer = propsContainer;
        _customPropsContainer = customPropsContainer;
        _tagsCollection = tagsCollection;
        _cloudTagsCollection = cloudTagsCollection;
        _props = new PropertyContainer();
        _customProps = new PropertyContainer();
        _tags = new TagCollection();
        _cloudTags = new TagCollection();
    }

    /**
     * Load the profile from storage.
     * @return true if a stored profile was found; otherwise the profile is left empty
     */
    public boolean load() throws IOException {
        final boolean loaded = loadProperties();
        if (loaded) {
            loadCustomProperties();
            loadTags();
        }
        return loaded;
    }

    // load the current auto properties from storage
    protected boolean loadProperties() throws IOException {
        final PropertyContainer pc = _storage.loadProperties(_propsContainer);
        // A container only counts as a stored profile if it holds ENTITY_ID. An empty or partial
        // container returns false, and the caller then builds a fresh profile.
        final boolean loaded = pc.size() > 0 && pc.containsProperty(Dimension.ENTITY_ID);
        if (loaded)
            _props = pc;
        return loaded;
    }

    // load custom properties from storage
    protected void loadCustomProperties() throws IOException {
        _customProps = _storage.loadProperties(_customPropsContainer);
    }

    // load local and cloud tags from storage
    protected void loadTags() throws IOException {
        _tags = loadLocalTagCollection(_tagsCollection);
        _cloudTags = loadLocalTagCollection(_cloudTagsCollection);
    }

    // load a tag collection
    @NonNull
    private TagCollection loadLocalTagCollection(final String collectionId) throws IOException {
        // Returns an empty collection when nothing is stored, never null.
        final TagCollection tc = new TagCollection();
        final Map<String, PropertyContainer> data = _storage.loadCollection(collectionId);
        if (data != null) {
            for (PropertyContainer pc : data.values()) {
                final Tag tag = new Tag(pc);
                tc.addTag(tag);
            }
        }
        return tc;
    }

    // called when a fresh set of cloud tags is downloaded
    void updateCloudTags(@Nullable final List<Tag> tags) {
        if (tags != null) {
            // A null list keeps the current cloud tags. An empty list clears them all, both in
            // memory and in storage.
            removeAllCloudTags();

            // add new tags
            for (Tag tag: tags) {
                final String tagName = tag.getName();
                _cloudTags.addTag(tag);
                _storage.upsertCollectionObjectAsync(_cloudTagsCollection, tagName, tag.serialize());
            }
        }
    }

    // called when new tag config is loaded from the cloud to delete older ones
    private void removeAllCloudTags() {
        // remove old tags
        final Set<MOCATag> tagsToRemove = _cloudTags.asSet();
        // Each old cloud tag is removed from storage by name before the in-memory collection is
        // cleared. Otherwise stale entries would be reloaded by loadTags on the next start.
        for (MOCATag tag: tagsToRemove) {
            final String tagName = tag.getName();
            _storage.removeCollectionObjectAsync(_cloudTagsCollection, tagName);
        }
        _cloudTags.clear();
    }

    // internal use only
    public void setProperty(final Dimension dim, final Object value) {
        setProperty(dim, value, true);
    }

    // internal use only; persist only on demand
    public void setProperty(final Dimension dim, final Object value, final boolean persist) {
        _props.setProperty(dim, value);
        if (persist)
            _storage.setPropertyAsync(_propsContainer, dim, value);
    }

    /**
     * Get profile tags
     */
    public Set<MOCATag> getTags() {
        // Returns a new set, the union of local and cloud tags. Changing it does not affect the
        // profile.
        final Set<MOCATag> localTags = new HashSet<>(_tags.asSet());
        localTags.addAll(_cloudTags.asSet());
        return localTags;
    }

    /**
     * Get profile tags names
     */
    public Set<String> getTagNames() {
        final Set<String> local = new HashSet<>(Arrays.asList(_tags.getTagNames()));
        local.addAll(Arrays.asList(_cloudTags.getTagNames()));
        return local;
    }

    /**
     * Get the value of a tag, looking first in cloud tags and then in local tags
     *
     * @param tagName The tag name
     * @return The tag value for this tag name or null if never set
     */
    public Double getTagValue(final String tagName) {
        // When a cloud tag and a local tag share a name, the cloud value wins. The result is null
        // only if neither collection has a value.
        Double value = _cloudTags.getTagValue(tagName);
        if (value == null)
            value = _tags.getTagValue(tagName);
        return value;
    }

    // internal use only; persist on storage asynchronously
    public void setCustomProperty(final String key, final Object value) {
        // Keys made only of whitespace are rejected. Accepted keys are stored as given, untrimmed.
        if (key == null || key.trim().length() == 0) {
            throw new IllegalArgumentException("Custom property key must not be null or empty");
        }

        _customProps.setProperty(key, value);
        _storage.setPropertyAsync(_customPropsContainer, key, value);
    }

    // internal use only
    public Object getCustomProperty(final String key) {
        return _customProps.getProperty(key);
    }

    // internal use only
    public Set<String> customPropertySet() {
        return _customProps.propertySet();
    }

    // internal use only
    public boolean containsCustomProperty(final String key) {
        return _customProps.containsProperty(key);
    }

    /**
     * Get profile property
     */
    public Object getProperty(final String key) {
        return _props.getProperty(key);
    }

    /**
     * Get the set of property names
     */
    public Set<String> propertySet() {
        return _props.propertySet();
    }

    /**
     * Is there a property with this key?
     */
    public boolean containsProperty(final String key) {
        return _props.containsProperty(key);
    }

    /**
     * Store properties asynchronously
     */
    protected void persistAutoProperties() {
        _storage.setPropertiesAsync(_propsContainer, _props);
    }

    // internal use only
    public PropertyContainer serialize() {
        // The result holds the auto properties plus the custom properties and the local tags as
        // nested maps. Cloud tags and the beacon and place histories are not included.
        updateDynamicProperties();

        final PropertyContainer result = new PropertyContainer();
        result.putAll(_props);
        result.setProperty(Dimension.CUSTOM, _customProps.asValueMap());
        result.setProperty(Dimension.TAGS, _tags.asValueMap());
        return result;
    }

    // internal use only; refresh the properties that must be current in each serialized copy
    protected void updateDynamicProperties() {
        _props.setProperty(Dimension.TIMESTAMP,       Long.valueOf(System.currentTimeMillis()));
        _props.setProperty(Dimension.LOCAL_TIMESTAMP, Long.valueOf(SystemInfo.getLocalTimestampNow()));
    }

    /**
     * Refresh the dynamic auto properties and persist all auto properties.
     */
    public void updateAutoProperties() {
        updateDynamicProperties();
        persistAutoProperties();
    }

    /**
     * Get an auto property as a long
     * @return the value, or null if missing or not an integer
     */
    public Long getLongProperty(final Dimension dim) {
        return _props.getLongProperty(dim);
    }

    // internal use only
    public JSONObject serializeAsJson() {
        return serialize().asJsonObject();
    }

    @Override
    public String toString() {
        return "Profile {\n" +
                "/* ---- auto ---- */\n" +
                _props.toString() +
                "/* ---- custom ---- */\n" +
                _customProps.toString() +
                "/* ---- tags ---- */\n" +
                _tags.toString() +
                "/* ---- cloud tags ---- */\n" +
                _cloudTags.toString() +
                "\n}\n";
    }
}
