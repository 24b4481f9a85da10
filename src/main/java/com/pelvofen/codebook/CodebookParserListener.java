package com.pelvofen.codebook;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link CodebookParser}.
 */
public interface CodebookParserListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link CodebookParser#codebook}.
	 * @param ctx the parse tree
	 */
	void enterCodebook(CodebookParser.CodebookContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#codebook}.
	 * @param ctx the parse tree
	 */
	void exitCodebook(CodebookParser.CodebookContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#package_def}.
	 * @param ctx the parse tree
	 */
	void enterPackage_def(CodebookParser.Package_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#package_def}.
	 * @param ctx the parse tree
	 */
	void exitPackage_def(CodebookParser.Package_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#package_id}.
	 * @param ctx the parse tree
	 */
	void enterPackage_id(CodebookParser.Package_idContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#package_id}.
	 * @param ctx the parse tree
	 */
	void exitPackage_id(CodebookParser.Package_idContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#header_def}.
	 * @param ctx the parse tree
	 */
	void enterHeader_def(CodebookParser.Header_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#header_def}.
	 * @param ctx the parse tree
	 */
	void exitHeader_def(CodebookParser.Header_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#option_def}.
	 * @param ctx the parse tree
	 */
	void enterOption_def(CodebookParser.Option_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#option_def}.
	 * @param ctx the parse tree
	 */
	void exitOption_def(CodebookParser.Option_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#option_setting}.
	 * @param ctx the parse tree
	 */
	void enterOption_setting(CodebookParser.Option_settingContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#option_setting}.
	 * @param ctx the parse tree
	 */
	void exitOption_setting(CodebookParser.Option_settingContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#option_param_def}.
	 * @param ctx the parse tree
	 */
	void enterOption_param_def(CodebookParser.Option_param_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#option_param_def}.
	 * @param ctx the parse tree
	 */
	void exitOption_param_def(CodebookParser.Option_param_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#option_value}.
	 * @param ctx the parse tree
	 */
	void enterOption_value(CodebookParser.Option_valueContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#option_value}.
	 * @param ctx the parse tree
	 */
	void exitOption_value(CodebookParser.Option_valueContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#import_def}.
	 * @param ctx the parse tree
	 */
	void enterImport_def(CodebookParser.Import_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#import_def}.
	 * @param ctx the parse tree
	 */
	void exitImport_def(CodebookParser.Import_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#protocol_header_def}.
	 * @param ctx the parse tree
	 */
	void enterProtocol_header_def(CodebookParser.Protocol_header_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#protocol_header_def}.
	 * @param ctx the parse tree
	 */
	void exitProtocol_header_def(CodebookParser.Protocol_header_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#response_header_def_body}.
	 * @param ctx the parse tree
	 */
	void enterResponse_header_def_body(CodebookParser.Response_header_def_bodyContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#response_header_def_body}.
	 * @param ctx the parse tree
	 */
	void exitResponse_header_def_body(CodebookParser.Response_header_def_bodyContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#protocol_defs}.
	 * @param ctx the parse tree
	 */
	void enterProtocol_defs(CodebookParser.Protocol_defsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#protocol_defs}.
	 * @param ctx the parse tree
	 */
	void exitProtocol_defs(CodebookParser.Protocol_defsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#def}.
	 * @param ctx the parse tree
	 */
	void enterDef(CodebookParser.DefContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#def}.
	 * @param ctx the parse tree
	 */
	void exitDef(CodebookParser.DefContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#protocol_def}.
	 * @param ctx the parse tree
	 */
	void enterProtocol_def(CodebookParser.Protocol_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#protocol_def}.
	 * @param ctx the parse tree
	 */
	void exitProtocol_def(CodebookParser.Protocol_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#then_response}.
	 * @param ctx the parse tree
	 */
	void enterThen_response(CodebookParser.Then_responseContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#then_response}.
	 * @param ctx the parse tree
	 */
	void exitThen_response(CodebookParser.Then_responseContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#response_body}.
	 * @param ctx the parse tree
	 */
	void enterResponse_body(CodebookParser.Response_bodyContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#response_body}.
	 * @param ctx the parse tree
	 */
	void exitResponse_body(CodebookParser.Response_bodyContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#states}.
	 * @param ctx the parse tree
	 */
	void enterStates(CodebookParser.StatesContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#states}.
	 * @param ctx the parse tree
	 */
	void exitStates(CodebookParser.StatesContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#state_name}.
	 * @param ctx the parse tree
	 */
	void enterState_name(CodebookParser.State_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#state_name}.
	 * @param ctx the parse tree
	 */
	void exitState_name(CodebookParser.State_nameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#response_def}.
	 * @param ctx the parse tree
	 */
	void enterResponse_def(CodebookParser.Response_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#response_def}.
	 * @param ctx the parse tree
	 */
	void exitResponse_def(CodebookParser.Response_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#param_list}.
	 * @param ctx the parse tree
	 */
	void enterParam_list(CodebookParser.Param_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#param_list}.
	 * @param ctx the parse tree
	 */
	void exitParam_list(CodebookParser.Param_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#params}.
	 * @param ctx the parse tree
	 */
	void enterParams(CodebookParser.ParamsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#params}.
	 * @param ctx the parse tree
	 */
	void exitParams(CodebookParser.ParamsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#param}.
	 * @param ctx the parse tree
	 */
	void enterParam(CodebookParser.ParamContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#param}.
	 * @param ctx the parse tree
	 */
	void exitParam(CodebookParser.ParamContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#modify_status}.
	 * @param ctx the parse tree
	 */
	void enterModify_status(CodebookParser.Modify_statusContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#modify_status}.
	 * @param ctx the parse tree
	 */
	void exitModify_status(CodebookParser.Modify_statusContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#error_defs}.
	 * @param ctx the parse tree
	 */
	void enterError_defs(CodebookParser.Error_defsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#error_defs}.
	 * @param ctx the parse tree
	 */
	void exitError_defs(CodebookParser.Error_defsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#type}.
	 * @param ctx the parse tree
	 */
	void enterType(CodebookParser.TypeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#type}.
	 * @param ctx the parse tree
	 */
	void exitType(CodebookParser.TypeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#real_type}.
	 * @param ctx the parse tree
	 */
	void enterReal_type(CodebookParser.Real_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#real_type}.
	 * @param ctx the parse tree
	 */
	void exitReal_type(CodebookParser.Real_typeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#simple_type}.
	 * @param ctx the parse tree
	 */
	void enterSimple_type(CodebookParser.Simple_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#simple_type}.
	 * @param ctx the parse tree
	 */
	void exitSimple_type(CodebookParser.Simple_typeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#numeric_type}.
	 * @param ctx the parse tree
	 */
	void enterNumeric_type(CodebookParser.Numeric_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#numeric_type}.
	 * @param ctx the parse tree
	 */
	void exitNumeric_type(CodebookParser.Numeric_typeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#integer_type_number}.
	 * @param ctx the parse tree
	 */
	void enterInteger_type_number(CodebookParser.Integer_type_numberContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#integer_type_number}.
	 * @param ctx the parse tree
	 */
	void exitInteger_type_number(CodebookParser.Integer_type_numberContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#fixed_size_number}.
	 * @param ctx the parse tree
	 */
	void enterFixed_size_number(CodebookParser.Fixed_size_numberContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#fixed_size_number}.
	 * @param ctx the parse tree
	 */
	void exitFixed_size_number(CodebookParser.Fixed_size_numberContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#float_number}.
	 * @param ctx the parse tree
	 */
	void enterFloat_number(CodebookParser.Float_numberContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#float_number}.
	 * @param ctx the parse tree
	 */
	void exitFloat_number(CodebookParser.Float_numberContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#variable_size_number}.
	 * @param ctx the parse tree
	 */
	void enterVariable_size_number(CodebookParser.Variable_size_numberContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#variable_size_number}.
	 * @param ctx the parse tree
	 */
	void exitVariable_size_number(CodebookParser.Variable_size_numberContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#list}.
	 * @param ctx the parse tree
	 */
	void enterList(CodebookParser.ListContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#list}.
	 * @param ctx the parse tree
	 */
	void exitList(CodebookParser.ListContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#array}.
	 * @param ctx the parse tree
	 */
	void enterArray(CodebookParser.ArrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#array}.
	 * @param ctx the parse tree
	 */
	void exitArray(CodebookParser.ArrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#array_aliases}.
	 * @param ctx the parse tree
	 */
	void enterArray_aliases(CodebookParser.Array_aliasesContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#array_aliases}.
	 * @param ctx the parse tree
	 */
	void exitArray_aliases(CodebookParser.Array_aliasesContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#option_type}.
	 * @param ctx the parse tree
	 */
	void enterOption_type(CodebookParser.Option_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#option_type}.
	 * @param ctx the parse tree
	 */
	void exitOption_type(CodebookParser.Option_typeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#custom_type_def}.
	 * @param ctx the parse tree
	 */
	void enterCustom_type_def(CodebookParser.Custom_type_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#custom_type_def}.
	 * @param ctx the parse tree
	 */
	void exitCustom_type_def(CodebookParser.Custom_type_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#record_type_def}.
	 * @param ctx the parse tree
	 */
	void enterRecord_type_def(CodebookParser.Record_type_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#record_type_def}.
	 * @param ctx the parse tree
	 */
	void exitRecord_type_def(CodebookParser.Record_type_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#record_def_entry}.
	 * @param ctx the parse tree
	 */
	void enterRecord_def_entry(CodebookParser.Record_def_entryContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#record_def_entry}.
	 * @param ctx the parse tree
	 */
	void exitRecord_def_entry(CodebookParser.Record_def_entryContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#template_def}.
	 * @param ctx the parse tree
	 */
	void enterTemplate_def(CodebookParser.Template_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#template_def}.
	 * @param ctx the parse tree
	 */
	void exitTemplate_def(CodebookParser.Template_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#template_params}.
	 * @param ctx the parse tree
	 */
	void enterTemplate_params(CodebookParser.Template_paramsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#template_params}.
	 * @param ctx the parse tree
	 */
	void exitTemplate_params(CodebookParser.Template_paramsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#type_def_list}.
	 * @param ctx the parse tree
	 */
	void enterType_def_list(CodebookParser.Type_def_listContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#type_def_list}.
	 * @param ctx the parse tree
	 */
	void exitType_def_list(CodebookParser.Type_def_listContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#type_def}.
	 * @param ctx the parse tree
	 */
	void enterType_def(CodebookParser.Type_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#type_def}.
	 * @param ctx the parse tree
	 */
	void exitType_def(CodebookParser.Type_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#dispatch_case_def}.
	 * @param ctx the parse tree
	 */
	void enterDispatch_case_def(CodebookParser.Dispatch_case_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#dispatch_case_def}.
	 * @param ctx the parse tree
	 */
	void exitDispatch_case_def(CodebookParser.Dispatch_case_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#enum_def}.
	 * @param ctx the parse tree
	 */
	void enterEnum_def(CodebookParser.Enum_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#enum_def}.
	 * @param ctx the parse tree
	 */
	void exitEnum_def(CodebookParser.Enum_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#enum_elements}.
	 * @param ctx the parse tree
	 */
	void enterEnum_elements(CodebookParser.Enum_elementsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#enum_elements}.
	 * @param ctx the parse tree
	 */
	void exitEnum_elements(CodebookParser.Enum_elementsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#enum_element}.
	 * @param ctx the parse tree
	 */
	void enterEnum_element(CodebookParser.Enum_elementContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#enum_element}.
	 * @param ctx the parse tree
	 */
	void exitEnum_element(CodebookParser.Enum_elementContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#bitfield_def}.
	 * @param ctx the parse tree
	 */
	void enterBitfield_def(CodebookParser.Bitfield_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#bitfield_def}.
	 * @param ctx the parse tree
	 */
	void exitBitfield_def(CodebookParser.Bitfield_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#bits_elements}.
	 * @param ctx the parse tree
	 */
	void enterBits_elements(CodebookParser.Bits_elementsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#bits_elements}.
	 * @param ctx the parse tree
	 */
	void exitBits_elements(CodebookParser.Bits_elementsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#cmdid}.
	 * @param ctx the parse tree
	 */
	void enterCmdid(CodebookParser.CmdidContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#cmdid}.
	 * @param ctx the parse tree
	 */
	void exitCmdid(CodebookParser.CmdidContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#category_def}.
	 * @param ctx the parse tree
	 */
	void enterCategory_def(CodebookParser.Category_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#category_def}.
	 * @param ctx the parse tree
	 */
	void exitCategory_def(CodebookParser.Category_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#constant_defs}.
	 * @param ctx the parse tree
	 */
	void enterConstant_defs(CodebookParser.Constant_defsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#constant_defs}.
	 * @param ctx the parse tree
	 */
	void exitConstant_defs(CodebookParser.Constant_defsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#constant_def}.
	 * @param ctx the parse tree
	 */
	void enterConstant_def(CodebookParser.Constant_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#constant_def}.
	 * @param ctx the parse tree
	 */
	void exitConstant_def(CodebookParser.Constant_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#external_defs}.
	 * @param ctx the parse tree
	 */
	void enterExternal_defs(CodebookParser.External_defsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#external_defs}.
	 * @param ctx the parse tree
	 */
	void exitExternal_defs(CodebookParser.External_defsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#external_def}.
	 * @param ctx the parse tree
	 */
	void enterExternal_def(CodebookParser.External_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#external_def}.
	 * @param ctx the parse tree
	 */
	void exitExternal_def(CodebookParser.External_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#code_block_def}.
	 * @param ctx the parse tree
	 */
	void enterCode_block_def(CodebookParser.Code_block_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#code_block_def}.
	 * @param ctx the parse tree
	 */
	void exitCode_block_def(CodebookParser.Code_block_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#stateset_defs}.
	 * @param ctx the parse tree
	 */
	void enterStateset_defs(CodebookParser.Stateset_defsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#stateset_defs}.
	 * @param ctx the parse tree
	 */
	void exitStateset_defs(CodebookParser.Stateset_defsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#stateset_def}.
	 * @param ctx the parse tree
	 */
	void enterStateset_def(CodebookParser.Stateset_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#stateset_def}.
	 * @param ctx the parse tree
	 */
	void exitStateset_def(CodebookParser.Stateset_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#default_param_value}.
	 * @param ctx the parse tree
	 */
	void enterDefault_param_value(CodebookParser.Default_param_valueContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#default_param_value}.
	 * @param ctx the parse tree
	 */
	void exitDefault_param_value(CodebookParser.Default_param_valueContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#integer_literal}.
	 * @param ctx the parse tree
	 */
	void enterInteger_literal(CodebookParser.Integer_literalContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#integer_literal}.
	 * @param ctx the parse tree
	 */
	void exitInteger_literal(CodebookParser.Integer_literalContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#pure_integer_literal}.
	 * @param ctx the parse tree
	 */
	void enterPure_integer_literal(CodebookParser.Pure_integer_literalContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#pure_integer_literal}.
	 * @param ctx the parse tree
	 */
	void exitPure_integer_literal(CodebookParser.Pure_integer_literalContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#floating_literal}.
	 * @param ctx the parse tree
	 */
	void enterFloating_literal(CodebookParser.Floating_literalContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#floating_literal}.
	 * @param ctx the parse tree
	 */
	void exitFloating_literal(CodebookParser.Floating_literalContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#boolean_literal}.
	 * @param ctx the parse tree
	 */
	void enterBoolean_literal(CodebookParser.Boolean_literalContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#boolean_literal}.
	 * @param ctx the parse tree
	 */
	void exitBoolean_literal(CodebookParser.Boolean_literalContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#integer_range}.
	 * @param ctx the parse tree
	 */
	void enterInteger_range(CodebookParser.Integer_rangeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#integer_range}.
	 * @param ctx the parse tree
	 */
	void exitInteger_range(CodebookParser.Integer_rangeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#floating_range}.
	 * @param ctx the parse tree
	 */
	void enterFloating_range(CodebookParser.Floating_rangeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#floating_range}.
	 * @param ctx the parse tree
	 */
	void exitFloating_range(CodebookParser.Floating_rangeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#integer_array}.
	 * @param ctx the parse tree
	 */
	void enterInteger_array(CodebookParser.Integer_arrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#integer_array}.
	 * @param ctx the parse tree
	 */
	void exitInteger_array(CodebookParser.Integer_arrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#floating_array}.
	 * @param ctx the parse tree
	 */
	void enterFloating_array(CodebookParser.Floating_arrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#floating_array}.
	 * @param ctx the parse tree
	 */
	void exitFloating_array(CodebookParser.Floating_arrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#string_array}.
	 * @param ctx the parse tree
	 */
	void enterString_array(CodebookParser.String_arrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#string_array}.
	 * @param ctx the parse tree
	 */
	void exitString_array(CodebookParser.String_arrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#boolean_array}.
	 * @param ctx the parse tree
	 */
	void enterBoolean_array(CodebookParser.Boolean_arrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#boolean_array}.
	 * @param ctx the parse tree
	 */
	void exitBoolean_array(CodebookParser.Boolean_arrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#string_or_id}.
	 * @param ctx the parse tree
	 */
	void enterString_or_id(CodebookParser.String_or_idContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#string_or_id}.
	 * @param ctx the parse tree
	 */
	void exitString_or_id(CodebookParser.String_or_idContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#object_default}.
	 * @param ctx the parse tree
	 */
	void enterObject_default(CodebookParser.Object_defaultContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#object_default}.
	 * @param ctx the parse tree
	 */
	void exitObject_default(CodebookParser.Object_defaultContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#object_param_default}.
	 * @param ctx the parse tree
	 */
	void enterObject_param_default(CodebookParser.Object_param_defaultContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#object_param_default}.
	 * @param ctx the parse tree
	 */
	void exitObject_param_default(CodebookParser.Object_param_defaultContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#document_def}.
	 * @param ctx the parse tree
	 */
	void enterDocument_def(CodebookParser.Document_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#document_def}.
	 * @param ctx the parse tree
	 */
	void exitDocument_def(CodebookParser.Document_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#document_left}.
	 * @param ctx the parse tree
	 */
	void enterDocument_left(CodebookParser.Document_leftContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#document_left}.
	 * @param ctx the parse tree
	 */
	void exitDocument_left(CodebookParser.Document_leftContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#doc_line}.
	 * @param ctx the parse tree
	 */
	void enterDoc_line(CodebookParser.Doc_lineContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#doc_line}.
	 * @param ctx the parse tree
	 */
	void exitDoc_line(CodebookParser.Doc_lineContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#tag}.
	 * @param ctx the parse tree
	 */
	void enterTag(CodebookParser.TagContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#tag}.
	 * @param ctx the parse tree
	 */
	void exitTag(CodebookParser.TagContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#param_tag_line}.
	 * @param ctx the parse tree
	 */
	void enterParam_tag_line(CodebookParser.Param_tag_lineContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#param_tag_line}.
	 * @param ctx the parse tree
	 */
	void exitParam_tag_line(CodebookParser.Param_tag_lineContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#doc_text}.
	 * @param ctx the parse tree
	 */
	void enterDoc_text(CodebookParser.Doc_textContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#doc_text}.
	 * @param ctx the parse tree
	 */
	void exitDoc_text(CodebookParser.Doc_textContext ctx);
	/**
	 * Enter a parse tree produced by {@link CodebookParser#doc_text_wo_at}.
	 * @param ctx the parse tree
	 */
	void enterDoc_text_wo_at(CodebookParser.Doc_text_wo_atContext ctx);
	/**
	 * Exit a parse tree produced by {@link CodebookParser#doc_text_wo_at}.
	 * @param ctx the parse tree
	 */
	void exitDoc_text_wo_at(CodebookParser.Doc_text_wo_atContext ctx);
}
