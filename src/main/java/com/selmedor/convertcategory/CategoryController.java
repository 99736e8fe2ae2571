/*
 * Serves HTTP lookups over the scheduler's category mapping. The convert endpoint parses
 * comma-separated attribute values, then asks the scheduler for mappings of the most specific
 * nonzero category first, falling back from level 4 to level 1 until a level returns results, and
 * reports the level used as depth. Any exception becomes a 500 response with state "fail". The
 * root endpoint returns the whole active mapping.
 */
package com.selmedor.convertcategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/category")
public class CategoryController {
	private static final Logger logger = LoggerFactory.getLogger(CategoryController.class);

	private final CategoryScheduler categoryScheduler;

	public CategoryController(CategoryScheduler categoryScheduler) {
		this.categoryScheduler = categoryScheduler;
	}

	@GetMapping("/convert")
	public ResponseEntity<?> convert(@RequestParam Integer category1, @RequestParam Integer category2, @RequestParam Integer category3, @RequestParam Integer category4,
			@RequestParam(required = false, defaultValue = "") String attributeValueOption,
			@RequestParam(required = false, defaultValue = "") Integer makerOption,
			@RequestParam(required = false, defaultValue = "") Integer brandOption
	) {
		Map<String, Object> response = new HashMap<>();
		HttpStatus status = HttpStatus.OK;
		try {
			List<Integer> attrList = new ArrayList<>();
			// Blank entries are skipped, so "" or "3,,7" is accepted; a non-numeric entry throws
			// and is answered as a 500 "fail".
			for (String a : attributeValueOption.split(",")) {
				if (a != null && !"".equals(a.trim())) {
					attrList.add(Integer.parseInt(a.trim()));
				}
			}

			// Stays 4 whenever no lower level is queried, including when every category is 0 and
			// the results stay empty.
			int depth = 4;
			Set<Map<String, Object>> results = new HashSet<>();

			// 4차 카테고리로 조회
			if (category4 != 0) {
				results = categoryScheduler.findUICategoryList(category4, attrList, makerOption, brandOption);
			}
			// 3차 카테고리로 조회
			if (results.size() == 0 && category3 != 0) {
				results = categoryScheduler.findUICategoryList(category3, attrList, makerOption, brandOption);
				depth = 3;
			}
			// 2차 카테고리로 조회
			if (results.size() == 0 && category2 != 0) {
				results = categoryScheduler.findUICategoryList(category2, attrList, makerOption, brandOption);
				depth = 2;
			}
			// 1차 카테고리로 조회
			if (results.size() == 0 && category1 != 0) {
				results = categoryScheduler.findUICategoryList(category1, attrList, makerOption, brandOption);
				depth = 1;
			}

			response.put("depth", depth);
			response.put("results", results);
			response.put("error", "");
			response.put("state", "success");
		} catch (Exception e) {
			logger.error("", e);

			response.put("results", new ArrayList<>());
			response.put("error", e);
			response.put("state", "fail");
			status = HttpStatus.INTERNAL_SERVER_ERROR;
		}

		return new ResponseEntity<>(response, status);
	}

	@GetMapping
	public ResponseEntity<?> getAll(
	) {
		try {
			// Returns the active registry object itself, which is serialized as the response body.
			return new ResponseEntity<>(categoryScheduler.getCategoryMappingRegistry(), HttpStatus.OK);
		} catch (Exception e) {
			return new ResponseEntity<>(e, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
