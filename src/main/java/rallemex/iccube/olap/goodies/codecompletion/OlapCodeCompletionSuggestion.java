/*
 * A completion entry: the text to insert, the caption to show, and the set of members behind it.
 * mergeMembers lets one entry take in another's members, and the caption then reports how many
 * distinct members it stands for.
 */
package rallemex.iccube.olap.goodies.codecompletion;

import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapCodeCompletionSuggestion {

    /**
     * Being a set, merging the same member twice counts it only once.
     */
    private final Set<OlapMember> members = new HashSet<>();
    private final String completion;
    private final String caption;

    public OlapCodeCompletionSuggestion(String completion) {
        this(completion, completion);
    }

    public OlapCodeCompletionSuggestion(String completion, String caption) {
        this(null, completion, caption);
    }

    public OlapCodeCompletionSuggestion(@Nullable OlapMember member, String completion, String caption) {
        if (member != null) {
            members.add(member);
        }
        this.completion = completion;
        this.caption = caption;
    }

    public boolean hasMember() {
        return !members.isEmpty();
    }

    public void mergeMembers(OlapCodeCompletionSuggestion other) {
        members.addAll(other.members);
    }

    public String getCompletion() {
        return completion;
    }

    public String getCaption() {
        // Example: caption "Sales" with three members gives "Sales *3*"; with zero or one member
        // the caption is returned as is.
        if (members.size() > 1) {
            return caption + " *" + members.size() + "*";
        }
        return caption;
    }

    @Override
    public String toString() {
        return completion + " : " + caption;
    }
}
