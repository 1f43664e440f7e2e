package com.obmerex.emp.dbmodel;

/**
 * 1对多参照：本模型字段fromField对应子模型refModelId的字段toField
 */
public class One2MultiRef extends One2OneRef {
}
