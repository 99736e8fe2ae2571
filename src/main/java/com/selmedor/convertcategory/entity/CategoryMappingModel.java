/*
 * Defines a concurrent map type and a serializable Mapping bean holding a category's UI category,
 * names, codes and option ids.
 */
package com.selmedor.convertcategory.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Categories is a type parameter, so values may be any type; as a ConcurrentHashMap, null keys and
 * values are rejected.
 */
@NoArgsConstructor
public class CategoryMappingModel<K, Categories>
        extends ConcurrentHashMap<K, Categories>
        implements Serializable {
    @EqualsAndHashCode
    @ToString
    public static class Mapping implements Serializable {
        @Getter
        @Setter
        private UICategory uiCategory;
        @Getter
        @Setter
        private Set<String> categoryName;
        @Getter
        @Setter
        private List<Integer> categoryCode;
        /**
         * Lombok-generated equality depends on this list's order but not on the order within each
         * set.
         */
        @Getter
        @Setter
        private List<Set<Integer>> attributeValueOption;
        @Getter
        @Setter
        private Set<Integer> makerOption;
        @Getter
        @Setter
        private Set<Integer> brandOption;
    }
}
