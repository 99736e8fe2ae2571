/*
 * Starts the whole application with MockMvc after writing a dump file, then checks what it serves.
 * The GET /category endpoint must return the table loaded from that dump, and /category/convert
 * must choose mappings from it. The settings method writes a small mapping table to a temporary
 * directory before the context starts. It also points the URL properties at localhost port 1 and
 * sets DISABLE_SCHEDULE, so every expected value comes from the dump. The convert tests trace how
 * category depth, attribute groups, maker and brand filters select mappings, and how the response
 * falls back to shallower depths.
 */
package com.selmedor.convertcategory;

import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmedor.convertcategory.entity.CategoryMappingModel;
import com.selmedor.convertcategory.entity.CategoryMappingModel.Mapping;
import com.selmedor.convertcategory.entity.UICategory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/*
 * 기동(덤프 로딩), /category, /category/convert
 */
@SpringBootTest
@AutoConfigureMockMvc
class CategoryControllerTest {
	@Autowired
	private MockMvc mockMvc;

	// 기동 전에 덤프파일 작성
	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry registry) throws Exception {
		// Each key equals the last nonzero element of its mappings' categoryCode, e.g.
		// [1,10,100,0] is stored under "100" and [1,0,0,0] under "1".
		CategoryMappingModel<String, List<Mapping>> table = new CategoryMappingModel<>();
		// Mapping 101 requires one value from each of the attribute groups {5001,5002} and {6001}
		// plus maker 70, while 102 under the same key has no option requirements.
		table.put("100", new ArrayList<>(List.of(
				mapping(101, List.of(1, 10, 100, 0), List.of(Set.of(5001, 5002), Set.of(6001)), Set.of(70), Set.of()),
				mapping(102, List.of(1, 10, 100, 0), List.of(), Set.of(), Set.of()))));
		table.put("2000", new ArrayList<>(List.of(mapping(103, List.of(2, 20, 200, 2000), List.of(), Set.of(), Set.of(80)))));
		// The first-level entry is the fallback target when deeper keys yield nothing.
		table.put("1", new ArrayList<>(List.of(mapping(109, List.of(1, 0, 0, 0), List.of(), Set.of(), Set.of()))));
		File dumpPath = Files.createTempDirectory("dump").toFile();
		// @DynamicPropertySource runs before the Spring context is created, so the file already
		// exists when startup reads DUMP_PATH.
		new DumpFileUtil().dump(new File(dumpPath, "category.dat"), table, 1);

		registry.add("CATEGORY_CRON", () -> "0 0 4 * * *");
		// Both category URLs point at localhost port 1, and the cron property is set even though
		// DISABLE_SCHEDULE is true.
		registry.add("UI_CATEGORY_URL", () -> "http://localhost:1/list");
		registry.add("PH_CATEGORY_URL", () -> "http://localhost:1");
		registry.add("DUMP_PATH", dumpPath::getPath);
		registry.add("DISABLE_SCHEDULE", () -> "true");
	}

	/**
	 * Builds a Mapping with an empty name list and empty category names; only the code path and
	 * option filters vary between entries.
	 */
	private static Mapping mapping(int uiCode, List<Integer> code, List<Set<Integer>> attr, Set<Integer> maker, Set<Integer> brand) {
		Mapping mapping = new Mapping();
		mapping.setUiCategory(new UICategory(uiCode, new ArrayList<>()));
		mapping.setCategoryCode(code);
		mapping.setCategoryName(Set.of());
		mapping.setAttributeValueOption(attr);
		// 변환 작업처럼 HashSet 사용
		mapping.setMakerOption(new HashSet<>(maker));
		mapping.setBrandOption(new HashSet<>(brand));
		return mapping;
	}

	/**
	 * The query is appended unencoded, so comma-separated option lists reach the controller as
	 * written.
	 */
	private ResultActions convert(String query) throws Exception {
		return mockMvc.perform(get("/category/convert?" + query));
	}

	@Test
	void getAllServesDumpLoadedAtStart() throws Exception {
		// The table is rendered as a JSON object keyed by the string codes, so bracket paths such
		// as $['100'] select each entry list.
		mockMvc.perform(get("/category"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$['100']", hasSize(2)))
				.andExpect(jsonPath("$['2000'][0].uiCategory.code").value(103))
				.andExpect(jsonPath("$['1'][0].categoryCode[0]").value(1));
	}

	@Test
	void convertFallsBackToDeepestCategoryWithResults() throws Exception {
		// Depth 4 looks up key "2000", and brand 80 is in mapping 103's brand set, so that mapping
		// matches at the deepest level.
		convert("category1=1&category2=20&category3=200&category4=2000&brandOption=80")
				.andExpect(jsonPath("$.depth").value(4))
				.andExpect(jsonPath("$.results[0].uiCategory.code").value(103));
		// 브랜드 불일치 -> 4, 3, 2 차 결과 없음 -> 1차
		convert("category1=1&category2=20&category3=200&category4=2000&brandOption=81")
				.andExpect(jsonPath("$.depth").value(1))
				.andExpect(jsonPath("$.results[0].uiCategory.code").value(109));
		// Key "1000" does not exist, so the lookup drops to depth 3 under "100", where both
		// mappings accept a request that has no options.
		convert("category1=1&category2=10&category3=100&category4=1000")
				.andExpect(jsonPath("$.depth").value(3))
				.andExpect(jsonPath("$.state").value("success"));
	}

	@Test
	void convertNeedsEveryAttributeGroupAndMaker() throws Exception {
		// The values 5002 and 6001 each hit one of mapping 101's two groups, and maker 70 matches,
		// so 101 and 102 are both returned.
		convert("category1=1&category2=10&category3=100&category4=0&attributeValueOption=5002,6001&makerOption=70")
				.andExpect(jsonPath("$.results", hasSize(2)));
		// With only 5001, the {6001} group is left unmatched, so 101 is dropped and only the
		// unconstrained 102 remains.
		convert("category1=1&category2=10&category3=100&category4=0&attributeValueOption=5001&makerOption=70")
				.andExpect(jsonPath("$.results", hasSize(1)))
				.andExpect(jsonPath("$.results[0].uiCategory.code").value(102));
		// Maker 71 is not in {70}, so 101 fails even though both attribute groups match.
		convert("category1=1&category2=10&category3=100&category4=0&attributeValueOption=5001,6001&makerOption=71")
				.andExpect(jsonPath("$.results", hasSize(1)));
	}

	@Test
	void convertRejectsBadParameters() throws Exception {
		// A non-numeric item in the attribute list produces a 500 whose body still carries state
		// "fail".
		convert("category1=1&category2=10&category3=100&category4=0&attributeValueOption=5001,x")
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.state").value("fail"));
		// Leaving out category4 is rejected with 400 before any lookup happens.
		convert("category1=1&category2=10&category3=100")
				.andExpect(status().isBadRequest());
	}
}
