/*
 * Holds the per-subject sync versions that loadVersionListInfo reads from version.json.
 */
package com.midero.uclass.topics;

import java.util.ArrayList;
import java.util.List;

public class VersionList {

    public List<SubjectVersion> version;

    public VersionList() {
        version = new ArrayList<SubjectVersion>();
    }
}
