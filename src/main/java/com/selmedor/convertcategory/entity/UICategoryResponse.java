/*
 * Response envelope with a status string, a total count and a list of full UICategory objects,
 * each carrying a code and its names.
 */
package com.selmedor.convertcategory.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/*
 * UI 카테고리 목록 응답 (type 1)
 */
public class UICategoryResponse {
    @Getter
    @Setter
    private String status;
    @Getter
    @Setter
    private Integer totalCount;
    @Getter
    @Setter
    private List<UICategory> data;
}
