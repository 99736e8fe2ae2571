package com.selmedor.convertcategory.entity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/*
 * UI 카테고리 목록 응답 (type 2, 코드만 전달)
 */
public class TmpUICategoryResponse {
    @Getter
    @Setter
    private String status;
    @Getter
    @Setter
    private Integer totalCount;
    /**
     * Holds bare UI category codes only; no names arrive with type 2.
     */
    @Getter
    @Setter
    private List<Integer> data;
}
