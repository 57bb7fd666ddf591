/*
 * Holds the account and profile data that Gson maps from the server's user JSON, with accessors
 * that turn raw fields into display and permission answers. Several accessors read fields
 * together. getName consults the signed-in user held by UserSingleton and the hide_real_name flag.
 * getProfileImageUrl prefers URLs from the links map. The role, profile-key and feature-flag
 * checks supply defaults when the server sent nothing. Subclasses supply getPublicDisplayName, and
 * the role checks need role_name to be present in the JSON.
 */
package com.lorrelio.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.lorrelio.utils.DateJsonAdapter;
import com.lorrelio.utils.UserSingleton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractUser extends RailsObject implements Comparable<AbstractUser> {

    /**
     * Gson reads the token from either "token" or "authentication_token" and writes it back under
     * "token".
     */
    @SerializedName(value = "token", alternate = "authentication_token")
    String authenticationToken;

    @SerializedName("display_name")
    protected String displayName;

    @SerializedName("profile_image_url")
    private String profileImageUrl;

    @SerializedName("newsfeed_image_url")
    private String newsfeedImageUrl;

    /**
     * Transient, so Gson neither reads nor writes it; only the id in coachId comes from JSON.
     */
    private transient User coach;

    @SerializedName("coach_id")
    private Integer coachId;

    @SerializedName("activities")
    private List<Action> actionList = new ArrayList<>();

    @SerializedName("profile_image_data")
    private String profileImageData;

    @SerializedName("notification_preferences")
    private HashMap<String, String> notificationPreferences;

    @SerializedName("profile_image_option")
    private String profileImageOption;

    /**
     * Package-private with no serialized name, so Gson maps it from a "communities" key.
     * User.fromJson may also replace it from a separate top-level array.
     */
    List<Community> communities;

    @SerializedName("role_name")
    public String roleName;

    @SerializedName("i18n_role_name")
    public String roleDisplayName;

    @SerializedName("landing_page")
    public String landingPage;

    @SerializedName("has_help_enabled")
    public Boolean hasHelpEnabled;

    @SerializedName("help_scout_beacon_id")
    public String helpScoutBeaconId;

    @SerializedName("program_type")
    public String programType;

    @SerializedName("program_name")
    public String programName;

    @JsonAdapter(DateJsonAdapter.class)
    @SerializedName("program_start_date")
    private Date programStartDate;

    @SerializedName("us_measurement_system")
    private Boolean usMeasurementSystem;

    @SerializedName("time_zone_offset")
    private Float timeZoneOffset;

    @SerializedName("feature_set")
    private HashMap<String, Boolean> features;

    @SerializedName("next_survey_prompt_path")
    public String nextSurveyPromptPath;

    @SerializedName("program_week")
    private Integer programWeek;

    AbstractUser() {
    }

    /**
     * Matches program_type ignoring case; a missing program type counts as not on the programme.
     */
    public Boolean onEmotionalWellnessProgramme() {
        return programType != null && programType.equalsIgnoreCase("emotional_wellness");
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Has three outcomes. It returns null when nobody is signed in, and the real name when this
     * object is the signed-in user. For anyone else it returns the real name only if it exists and
     * hide_real_name is false, falling back to username. Example: another user with name "Ann
     * Lee", username "ann42" and hide_real_name true shows as "ann42".
     */
    public String getName() {
        if (UserSingleton.Companion.getInstance().getUser() == null) {
            return null;
        } else if (UserSingleton.Companion.getInstance().getUser().getId().equals(this.getId())) {
            return name;
        } else {
            return name != null && !isHideRealName() ? name : username;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A missing bio reads as an empty string, so this does not return null.
     */
    public String getBio() {
        return bio == null ? "" : bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public String getGoal() {
        return goal;
    }

    /**
     * Returns the raw token; User overrides this to add a prefix, while getAuthenticationToken
     * stays raw.
     */
    public String getToken() {
        return authenticationToken;
    }

    @Deprecated
    public String getAuthenticationToken() {
        return authenticationToken;
    }

    @Deprecated
    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    /**
     * Later checks override earlier ones. The small image from links wins over the full-size image
     * in links, which wins over the serialized field. The server's placeholder path for a missing
     * image is mapped to null, so callers can treat it like no image.
     */
    public String getProfileImageUrl() {
        String imageUrl = profileImageUrl;
        if (links != null && links.get("profile_image_url") != null) {
            imageUrl = links.get("profile_image_url");
        }
        if (links != null && links.get("profile_image_small_url") != null) {
            imageUrl = links.get("profile_image_small_url");
        }
        if (imageUrl != null && imageUrl.equals("/images/profile/missing-profile-image.svg")) {
            imageUrl = null;
        }
        return imageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getNewsfeedImageUrl() {
        return newsfeedImageUrl;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    public List<Action> getActionList() {
        return actionList;
    }

    void setActionList(List<Action> actionList) {
        this.actionList = actionList;
    }

    public void setNotificationPreferences(HashMap<String, String> notificationPreferences) {
        this.notificationPreferences = notificationPreferences;
    }

    public HashMap<String, String> getNotificationPreferences() {
        return notificationPreferences;
    }

    public String getProfileImageData() {
        return profileImageData;
    }

    public void setProfileImageData(String profileImageData) {
        this.profileImageData = profileImageData;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setHasOnboarded(Boolean onboarded) {
        hasOnboarded = onboarded;
    }

    /**
     * Only patients and supporters can be un-onboarded, and a missing flag counts as not onboarded
     * for them. Every other role is treated as onboarded whatever the flag says.
     */
    public Boolean hasOnboarded() {
        if (isPatient() || isSupporter()) {
            if (hasOnboarded == null) {
                return false;
            } else {
                return hasOnboarded;
            }
        } else {
            return true;
        }
    }


    @SerializedName("has_onboarded")
    private Boolean hasOnboarded;

    private String email;

    @SerializedName("first_name")
    String firstName;

    @SerializedName("last_name")
    String lastName;

    private String password;

    @SerializedName("zip_code")
    private String zipCode;

    /**
     * A primitive, so when the key is absent it stays false and real names are shown.
     */
    @SerializedName("hide_real_name")
    private boolean hideRealName;

    @SerializedName("area_code")
    private String areaCode;

    @SerializedName("phone_number")
    private String phoneNumber;

    private String bio;

    private String goal;

    private String pubnub_key;

    private String location;

    private String country;

    private String region;

    private String district;

    String label;

    @SerializedName("accepted_any_terms")
    private Boolean acceptedAnyTerms;

    @SerializedName("accepted_current_terms")
    private Boolean acceptedCurrentTerms;

    /**
     * Map consulted by getProfileImageUrl under the keys "profile_image_url" and
     * "profile_image_small_url".
     */
    private HashMap<String, String> links;

    @SerializedName("analytics_uuid")
    private String analyticsUuid;

    @SerializedName("private_keys")
    private List<String> privateKeys;

    @SerializedName("profile_keys")
    private List<String> profileKeys;

    String username;

    String name;

    private boolean termsOfUser;

    private boolean isHideRealName() {
        return hideRealName;
    }

    public List<Community> getCommunities() {
        return communities;
    }

    public boolean hasSingleCommunity() {
        // Null communities counts as not a single community.
        return communities != null ? communities.size() == 1 : false;
    }

    public void setCommunities(List<Community> communities) {
        this.communities = communities;
    }

    String getRoleName() {
        return roleName;
    }

    String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    /**
     * Orders by region, then district, both compared case-sensitively, then username ignoring
     * case. Region, district and username must be non-null on this user. Example: regions "North"
     * and "South" differ, so the result is "North".compareTo("South"), which is negative, and
     * districts are never looked at.
     */
    @Override
    public int compareTo(AbstractUser user) {
        if (getRegion().equals(user.getRegion())) {
            if (getDistrict().equals(user.getDistrict())) {
                return getUsername().compareToIgnoreCase(user.getUsername());
            } else {
                return getDistrict().compareTo(user.getDistrict());
            }
        }

        return getRegion().compareTo(user.getRegion());
    }

    public List<String> getPrivateKeys() {
        return privateKeys;
    }

    public String getProfileImageOption() {
        return profileImageOption;
    }

    public void setProfileImageOption(String profileImageOption) {
        this.profileImageOption = profileImageOption;
    }

    /**
     * Role checks ignore case and call methods on role_name directly, so they need role_name to be
     * set.
     */
    boolean isPatient() {
        return getRoleName().equalsIgnoreCase("patient");
    }

    public boolean isSupporter() {
        return getRoleName().equalsIgnoreCase("supporter");
    }

    /**
     * Accepts both the snake_case key and the spaced display form of the role.
     */
    public boolean isCommunityManager() {
        return getRoleName().equalsIgnoreCase("community_manager") || getRoleName().equalsIgnoreCase("Community Manager");
    }

    public boolean isCoach() {
        return getRoleName().equalsIgnoreCase("coach");
    }

    /**
     * Nurses, coaches and community managers, in either spelling, may delete any post.
     */
    public boolean canDeleteAnyPost() {
        return getRoleName().equalsIgnoreCase("nurse") || getRoleName().equalsIgnoreCase("coach") || getRoleName().equalsIgnoreCase("community_manager") || getRoleName().equalsIgnoreCase("Community Manager");
    }

    /**
     * Each profileHas check is false when profile_keys was absent; otherwise it reports whether
     * the list names that field.
     */
    public Boolean profileHasPhone() {
        return profileKeys != null ? profileKeys.contains("phone_number") : false;
    }

    public Boolean profileHasDob() {
        return profileKeys != null ? profileKeys.contains("dob") : false;
    }

    public Boolean profileHasRegion() {
        return profileKeys != null ? profileKeys.contains("region") : false;
    }

    public Boolean profileHasDistrict() {
        return profileKeys != null ? profileKeys.contains("district") : false;
    }

    public Boolean profileHasEthnicity() {
        return profileKeys != null ? profileKeys.contains("ethnicity") : false;
    }

    /**
     * A missing accepted_current_terms counts as not accepted, so reacceptance is required.
     */
    public Boolean requireReacceptTermsAndConditions() {
        return acceptedCurrentTerms == null || !acceptedCurrentTerms;
    }

    /**
     * Only an explicit true returns true; null is treated like false.
     */
    public Boolean us() {
        return usMeasurementSystem != null && usMeasurementSystem;
    }

    public Boolean getUsMeasurementSystem() {
        return usMeasurementSystem;
    }

    public void setUsMeasurementSystem(Boolean usMeasurementSystem) {
        this.usMeasurementSystem = usMeasurementSystem;
    }

    public Float getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(Float timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * Community, calling and messaging default to enabled when feature_set or the key is missing;
     * only an explicit false turns them off.
     */
    public Boolean hasCommunityFeature() {
        return features != null && features.get("community") != null ? features.get("community") : true;
    }

    public Boolean hasCallingFeature() {
        return features != null && features.get("calling") != null ? features.get("calling") : true;
    }

    public Boolean hasMessagingFeature() {
        return features != null && features.get("messaging") != null ? features.get("messaging") : true;
    }

    /**
     * Unlike the three flags above, the programme feature defaults to off.
     */
    public Boolean hasProgrammeFeature() {
        return features != null && features.get("my_program") != null ? features.get("my_program") : false;
    }

    /**
     * Constant true, independent of feature_set.
     */
    public Boolean hasVideoCallingFeature() {
        return true;
    }

    public String getAnalyticsUuid() {
        return analyticsUuid;
    }

    /**
     * Needs an explicit true in feature_set; a missing map or key gives false.
     */
    public Boolean canTrackCalories() {
        return (features != null && features.get("calorie_tracking") != null && features.get("calorie_tracking"));
    }

    public abstract String getPublicDisplayName();
}
