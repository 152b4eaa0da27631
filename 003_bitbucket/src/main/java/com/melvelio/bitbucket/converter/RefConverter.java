/*
 * Maps tag and branch list responses to name-only DTO sets, taking each ref's display id as the
 * name.
 */
package com.melvelio.bitbucket.converter;

import com.melvelio.bitbucket.model.ref.BranchesResponse;
import com.melvelio.bitbucket.model.ref.RefResponse;
import com.melvelio.bitbucket.model.ref.TagsResponse;
import com.melvelio.source.service.api.dto.BranchDto;
import com.melvelio.source.service.api.dto.TagDto;

import java.util.HashSet;
import java.util.Set;

public class RefConverter {

    public static Set<TagDto> convert(TagsResponse tagsResponse) {
        // Results are a HashSet, so the order of the response is not kept.
        Set<TagDto> result = new HashSet<>();
        for (RefResponse refResponse : tagsResponse.getValues()) {
            result.add(convertTag(refResponse));
        }
        return result;
    }

    private static TagDto convertTag(RefResponse refResponse) {
        TagDto result = new TagDto();
        result.setName(refResponse.getDisplayId());
        return result;
    }

    public static Set<BranchDto> convert(BranchesResponse branchesResponse) {
        Set<BranchDto> result = new HashSet<>();
        for (RefResponse refResponse : branchesResponse.getValues()) {
            result.add(convertBranch(refResponse));
        }
        return result;
    }

    private static BranchDto convertBranch(RefResponse refResponse) {
        BranchDto result = new BranchDto();
        result.setName(refResponse.getDisplayId());
        return result;
    }

}
