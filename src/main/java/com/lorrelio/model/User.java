/*
 * Concrete user built either by plain Gson mapping or by fromJson. fromJson unpacks a server
 * response that holds the user beside side-loaded authors, likes, posts, replies, latest
 * activities and communities. It parses these in a fixed order so each later collection can look
 * up what the earlier ones produced: authors first, then the items they wrote, then the activities
 * that point at those items. The overrides change token formatting, name display and ordering, and
 * make some AbstractUser accessors public.
 */
package com.lorrelio.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.lorrelio.R;
import com.lorrelio.model.newsfeed.Like;
import com.lorrelio.model.newsfeed.Post;
import com.lorrelio.model.newsfeed.Reply;
import com.lorrelio.utils.DateJsonAdapter;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class User extends AbstractUser {

    @JsonAdapter(DateJsonAdapter.class)
    private Date dob;

    private String ethnicity;

    @SerializedName("user_theme_image_id")
    private Integer profileThemeId;

    @SerializedName("profile_theme")
    private ProfileTheme profileTheme;

    /**
     * Transient, so it is never read from or written to JSON and exists only in memory.
     */
    private transient boolean shareMyStory;

    public Boolean coached;

    /**
     * Uses the profile image logic instead of the newsfeed_image_url field.
     */
    @Override
    public String getNewsfeedImageUrl() {
        return getProfileImageUrl();
    }

    /**
     * Adds the "Token token=" prefix to the raw token; getAuthenticationToken still returns it
     * unprefixed.
     */
    @Override
    public String getToken() {
        return "Token token=" + authenticationToken;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    /**
     * A non-empty label wins. Otherwise it uses first and last name if both are non-empty, else
     * the username. Example: no label, first name "Ann" and an empty last name give the username.
     */
    @Override
    public String getFullName() {
        return TextUtils.isEmpty(label) ? !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) ? super.getFullName() : username : label;
    }

    @Override
    public String getPublicDisplayName() {
        return name == null ? username : name;
    }

    /**
     * Uses the default user wrapper key from resources.
     */
    public static User fromJson(Context context, JsonElement json) {
        return fromJson(context, json, context.getString(R.string.user_wrapper));
    }

    public static User fromJson(Context context, JsonElement json, int wrapper) {
        return fromJson(context, json, context.getString(wrapper));
    }

    /**
     * Looks up the user object under the given wrapper key, then the current-user resource key,
     * then the literal "current_user".
     */
    private static User fromJson(Context context, JsonElement jsonEle, String wrapper) {
        JsonObject json = jsonEle.getAsJsonObject();
        JsonObject userJsonObject = json.getAsJsonObject(wrapper);

        if (userJsonObject == null) {
            userJsonObject = json.getAsJsonObject(context.getString(R.string.current_user_wrapper));
        }

        if (userJsonObject == null) {
            userJsonObject = json.getAsJsonObject("current_user");
        }

        Gson gson = new Gson();
        User user = gson.fromJson(userJsonObject, User.class);

        // Authors are keyed by id, and a duplicate id keeps the last one. This map must be built
        // before likes, posts and replies, which look up their authors here. An unknown author id
        // leaves the author null.
        Map<Integer, User> authors = new HashMap<>();
        JsonArray authorsJson = json.getAsJsonArray(context.getString(R.string.authors_wrapper));
        if (authorsJson != null) {
            for (int i = 0; i < authorsJson.size(); i++) {
                User author = gson.fromJson(authorsJson.get(i), User.class);
                authors.put(author.getId(), author);
            }
        }

        Map<Integer, Like> likes = new HashMap<>();
        JsonArray likesJson = json.getAsJsonArray(context.getString(R.string.likes_wrapper));
        if (likesJson != null) {
            for (int i = 0; i < likesJson.size(); i++) {
                Like like = gson.fromJson(likesJson.get(i), Like.class);
                like.setAuthor(authors.get(like.getAuthorId()));
                likes.put(like.getId(), like);
            }
        }

        Map<Integer, Post> posts = new HashMap<>();
        JsonArray postsJson = json.getAsJsonArray(context.getString(R.string.posts_wrapper));
        if (postsJson != null) {
            for (int i = 0; i < postsJson.size(); i++) {
                Post post = gson.fromJson(postsJson.get(i), Post.class);
                post.setAuthor(authors.get(post.getAuthorId()));
                posts.put(post.getId(), post);
            }
        }

        Map<Integer, Reply> replies = new HashMap<>();
        JsonArray repliesJson = json.getAsJsonArray(context.getString(R.string.replies_wrapper));
        if (repliesJson != null) {
            for (int i = 0; i < repliesJson.size(); i++) {
                Reply reply = gson.fromJson(repliesJson.get(i), Reply.class);
                reply.setAuthor(authors.get(reply.getAuthorId()));
                replies.put(reply.getId(), reply);
            }
        }

        // Gson returns null when the array is missing, hence the check below.
        Action[] actions = gson.fromJson(json.getAsJsonArray(context.getString(R.string.latest_activities_wrapper)), Action[].class);

        if (actions != null) {
            for (Action action : actions) {
                // Starts as an empty Post, which is kept for trackable types other than like,
                // reply and post.
                Post post = new Post();

                // Lowercased so matching ignores case.
                switch (action.getTrackableType().toLowerCase()) {
                    case "like":
                        Like accompanyingLike = likes.get(action.getTrackableId());
                        if (accompanyingLike != null) {
                            // A like's Post carries only the liked item's id, and the like's kind
                            // is copied onto the action.
                            post.setId(accompanyingLike.getLikeableId());
                            action.setLikeKind(accompanyingLike.getKind());
                        }
                        break;

                    case "reply":
                        Reply accompanyingReply = replies.get(action.getTrackableId());
                        if (accompanyingReply != null) {
                            post.setId(accompanyingReply.getPostId());
                        }
                        break;

                    case "post":
                        // Shares the parsed post, or null if its id was not among the side-loaded
                        // posts.
                        post = posts.get(action.getTrackableId());
                        break;
                }
                action.setPost(post);
            }
            // Arrays.asList gives a fixed-size list backed by the array.
            user.setActionList(Arrays.asList(actions));
        }

        Community[] communities = gson.fromJson(json.getAsJsonArray(context.getString(R.string.communities_wrapper)), Community[].class);
        if (communities != null) {
            // Assigns the package-private field directly, as there is no setter call here.
            user.communities = Arrays.asList(communities);
        }

        return user;
    }

    public ProfileTheme getProfileTheme() {
        return profileTheme;
    }

    public void setProfileTheme(ProfileTheme profileTheme) {
        this.profileTheme = profileTheme;
    }

    public Integer getProfileThemeId() {
        return profileThemeId;
    }

    public void setProfileThemeId(Integer profileThemeId) {
        this.profileThemeId = profileThemeId;
    }

    public boolean isShareMyStory() {
        return shareMyStory;
    }

    public void setShareMyStory(boolean shareMyStory) {
        this.shareMyStory = shareMyStory;
    }

    /**
     * Public override with the same case-insensitive check.
     */
    @Override
    public boolean isPatient() {
        return getRoleName().equalsIgnoreCase("patient");
    }

    /**
     * Orders by getName ignoring case, so the order depends on who is signed in and on
     * hide_real_name, not on region.
     */
    @Override
    public int compareTo(AbstractUser user) {
        return getName().compareToIgnoreCase(user.getName());
    }

    public String getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(String ethnicity) {
        this.ethnicity = ethnicity;
    }

    /**
     * Makes the package-private accessor public without changing the value.
     */
    @Override
    public String getDistrict() {
        return super.getDistrict();
    }
}
