/*
 * Serializable value pairing an integer code with a list of names; the Lombok-generated equals and
 * hashCode compare both fields, and both constructors are generated.
 */
package com.selmedor.convertcategory.entity;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/*
 * UI 카테고리
 */
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class UICategory implements Serializable {
    @Getter
    @Setter
    private Integer code;
    @Getter
    @Setter
    private List<String> names;
}
