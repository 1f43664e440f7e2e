/*
 * Checks that the select-tag generator turns one table-model field into an emp:select tag, with
 * the tag id built from the model name and field id.
 */
package com.lanrovio.cmis.pub.ide.tagGenerator;

import static org.junit.Assert.assertEquals;

import com.obmerex.emp.ide.table.FieldWrapper;

import org.junit.Test;

/**
 * The IDE's part: it hands the generator one table-model field.
 */
public class SelectTagGeneratorTest {

	@Test
	public void selectTagOfADictionaryField() {
		FieldWrapper field = new FieldWrapper();
		field.setTableModelName("LoanInfo");
		field.setId("cur_type");
		field.setCnname("币种");
		// A field that cannot be null shows up as required="true" in the tag, and the dictname
		// extension attribute is copied into the tag as it stands.
		field.setCanBeNull(false);
		field.extAttrMap.put("dictname", "CUR_TYPE");
		assertEquals("<emp:select id=\"LoanInfo.cur_type\" label=\"币种\" required=\"true\" dictname=\"CUR_TYPE\" />",
				new SelectTagGenerator().generateTag(field));
	}
}
