parser grammar CodebookParser;

options { tokenVocab=CodebookLexer; }

@header {
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
}

@members {
public ParserHelper helper;

/** A template base: its type parameters, fields and code blocks. It is not registered as a type. */
private static class Template {
    final List<String> parameters = new ArrayList<>();
    List<Param> params;
    List<CodeFragment> fragments;
}

private final Map<String, Template> templates = new HashMap<>();

/** Replaces the type parameters in t by their arguments; the containers it copies are registered like parsed ones. */
private TypeInformation instantiate(TypeInformation t, Map<String, TypeInformation> arguments, int line, int pos) {
    if (arguments.containsKey(t.typeName())) return arguments.get(t.typeName());
    if (t.subType() == null) return t;
    TypeInformation r = new TypeInformation(t.typeName(), instantiate(t.subType(), arguments, line, pos), t.count(), t.indexType(),
        t.enumElements(), t.bitFieldElement(), t.customTypeRef(), t.annotation());
    if (r.isListType()) helper.addListType(r);
    if (r.isArrayType()) helper.addArrayType(r, null, line, pos);
    return r;
}

private List<Param> instantiate(Template base, List<TypeInformation> arguments, int line, int pos) {
    Map<String, TypeInformation> m = new HashMap<>();
    for (int i = 0; i < base.parameters.size() && i < arguments.size(); i++) m.put(base.parameters.get(i), arguments.get(i));
    List<Param> ps = new ArrayList<>();
    for (Param p : base.params) {
        ps.add(p.copy(p.name(), instantiate(p.typeInfo(), m, line, pos), p.attributes(), p.defaultValue(), p.modifiedStatus(), p.modifyComment(),
            p.modifyFrom(), p.annotation(), p.realBody(), p.parent(), p.flatName(), p.ignoreAtDecoding(), p.immutable(), p.isCodebookProtocolParam()));
    }
    return ps;
}
}

codebook
    : package_def protocol_defs EOF
    ;
    // after a syntax error the actions may see incomplete input: the errors are reported, not what follows from them
    catch [RecognitionException re] { _errHandler.reportError(this, re); _errHandler.recover(this, re); }
    catch [Exception e] { if (getNumberOfSyntaxErrors() == 0) throw e; }

package_def
    : 'package' package_id ';' {helper.setPackage($package_id.text, $start.getLine(), $start.getCharPositionInLine());}
    ;

package_id
    : ID ('.' ID)*
    ;

header_def
    : option_def
    | import_def
    ;

option_def
    : 'option' option_setting ';'
    ;

option_setting
    @init { String value = null; }
    : n=ID ('=' option_value {value = $option_value.v.toString();})? {helper.setOption($n.text, value, $n.line, $n.pos);}
    | n=ID '(' p=option_param_def {helper.setLanguageSpecificOption($n.text, $p.p);}
      (',' p=option_param_def {helper.setLanguageSpecificOption($n.text, $p.p);})* ')'
    ;

option_param_def returns [OptionParam p]
    @init { OptionValue value = null; }
    : n=ID ('=' option_value {value = $option_value.v;})? {$p = helper.createOptionParam($n.text, value);}
    ;

option_value returns [OptionValue v]
    : pure_integer_literal {$v = new OptionValue($pure_integer_literal.v);}
    | string_or_id {$v = new OptionValue($string_or_id.s);}
    ;

import_def
    : i='import' package_id ';' {ErrorFactory.featureDeprecated("import", $i.line, $i.pos);}
    ;

protocol_header_def
    @init { boolean isRequest = true; boolean isInternal = false; String resName = null; List<Param> resParams = null; }
    : ('internal' {isInternal = true;})? ('response' {isRequest = false;})? 'header' n=ID param_list
      ('=>' response_header_def_body {resName = $response_header_def_body.name; resParams = $response_header_def_body.ps;})?
      {helper.addProtocolHeader($n.text, $param_list.ps, isRequest, isInternal, resName, resParams, $n.line, $n.pos);}
    ;

response_header_def_body returns [String name, List<Param> ps]
    : n=ID param_list {$name = $n.text; $ps = $param_list.ps;}
    ;

protocol_defs
    : def*
    ;

def
    : header_def
    | document_def
    | protocol_header_def
    | protocol_def
    | custom_type_def
    | template_def
    | enum_def
    | bitfield_def
    | category_def
    | constant_defs
    | external_defs
    | stateset_defs
    ;

protocol_def
    @init {
        boolean disabled = false; String comment = null; boolean hasRequest = false; String header = null; List<Param> ps = new ArrayList<>();
        List<String> states = null; List<String> exStates = null; Response_bodyContext r = new Response_bodyContext(null, 0);
    }
    : ('disabled' {disabled = true;} (c=STRING_LITERAL {comment = helper.stripString($c.text);})?)?
      'protocol' n=ID '=' cmdid (states {states = $states.in; exStates = $states.ex;})?
      ((h=ID {header = $h.text;})? param_list {hasRequest = true; ps = $param_list.ps;})?
      (then_response {r = $then_response.r;})? ';'
      {
        if (!hasRequest) { helper.endAnnotation(); helper.mergeRequestAnnotationToResponse(); }
        helper.addProtocol($n.text, $cmdid.v, hasRequest, header, ps, states, exStates, r.has, r.header, r.ps,
            r.has2, r.header2, r.ps2, r.next, r.errors, disabled, comment, $n.line, $n.pos);
      }
    ;

then_response returns [Response_bodyContext r]
    : '=>' response_body {$r = $response_body.ctx;}
    ;

// the response, the error response, the next state and the replied result statuses
response_body returns [boolean has = false, String header = null, List<Param> ps = new ArrayList<Param>(), boolean has2 = false,
        String header2 = null, List<Param> ps2 = new ArrayList<Param>(), String next = null, List<String> errors = null]
    : r1=response_def {$has = true; $header = $r1.header; $ps = $r1.ps;}
      ('|' r2=response_def {$has2 = true; $header2 = $r2.header; $ps2 = $r2.ps;})?
      ('->' s=ID {$next = $s.text;})?
      (error_defs {$errors = $error_defs.errors;})?
    ;

states returns [List<String> in = new ArrayList<String>(), List<String> ex = new ArrayList<String>()]
    : '[' (state_name {($state_name.ex ? $ex : $in).add($state_name.name);}
        (',' state_name {($state_name.ex ? $ex : $in).add($state_name.name);})*)? ']'
    ;

state_name returns [String name, boolean ex = false]
    : ('!' {$ex = true;})? s=(ID | SHARP_ID) {$name = $s.text;}
    ;

response_def returns [String header, List<Param> ps]
    : (h=ID {$header = $h.text;})? param_list {$ps = $param_list.ps;}
    ;

param_list returns [List<Param> ps]
    : '{' params '}' {$ps = $params.ps;}
    ;

params returns [List<Param> ps = new ArrayList<Param>()]
    : {helper.pushAnnotation();} (document_def? param {$ps.add($param.p);})* {helper.popAnnotation();}
    ;

param returns [Param p]
    @init { boolean immutable = false; List<OptionParam> attributes = new ArrayList<>(); ParamDefaultValue value = null; }
    : modify_status? ('val' {immutable = true;})? n=ID ':' type
      ('[' a=option_param_def {attributes.add($a.p);} (',' a=option_param_def {attributes.add($a.p);})* ']')?
      ('=' default_param_value {value = $default_param_value.v;})? ';' document_left?
      {
        if (value != null && value != NoneParamDefaultValue$.MODULE$ && $type.t.isBasicType() && !value.isMatchFor($type.t)) ErrorFactory.invalidDefaultValueType();
        $p = helper.createParam($n.text, $type.t, helper.scalaList(attributes), value, immutable, $n.line, $n.pos);
      }
    ;

modify_status
    : m=('+' | '-' | '~') {ErrorFactory.featureDeprecated("field mark '" + $m.text + "'", $m.line, $m.pos);}
    ;

error_defs returns [List<String> errors = new ArrayList<String>()]
    : 'errors' '(' e=ID {$errors.add($e.text);} (',' e=ID {$errors.add($e.text);})* ')'
    ;

type returns [TypeInformation t]
    : real_type {$t = $real_type.t;}
    | n=ID {helper.use($n.text, $n.line, $n.pos); $t = helper.createCustomType($n.text);}
    ;

real_type returns [TypeInformation t]
    : simple_type {$t = $simple_type.t;}
    | list {$t = $list.t;}
    | array {$t = $array.t;}
    | option_type {$t = $option_type.t;}
    ;

simple_type returns [TypeInformation t]
    @init { TypeInformation storage = null; IntegerLiteral length = null; }
    : numeric_type {$t = $numeric_type.t;}
    | 'Boolean' ('[' fixed_size_number {storage = $fixed_size_number.t;} ']')?
      {$t = helper.createBooleanType(storage != null ? storage : helper.createByteType());}
    | 'String' ('[' integer_literal {length = $integer_literal.v;} ']')?
      {if (length == null) length = helper.createIntegerLiteral(0); $t = helper.createStringType(length); helper.addFixedStringSize(length);}
    | 'ByteString' ('[' integer_literal {length = $integer_literal.v;} ']')? {$t = helper.createByteStringType(length);}
    ;

numeric_type returns [TypeInformation t]
    : integer_type_number {$t = $integer_type_number.t;}
    | float_number {$t = $float_number.t;}
    ;

integer_type_number returns [TypeInformation t]
    : fixed_size_number {$t = $fixed_size_number.t;}
    | variable_size_number {$t = $variable_size_number.t;}
    ;

fixed_size_number returns [TypeInformation t]
    : 'Byte' {$t = helper.createByteType();}
    | 'Short' {$t = helper.createShortType();}
    | 'Int' {$t = helper.createIntType();}
    | 'Long' {$t = helper.createLongType();}
    ;

float_number returns [TypeInformation t]
    : 'Float' {$t = helper.createFloatType();}
    | 'Double' {$t = helper.createDoubleType();}
    ;

variable_size_number returns [TypeInformation t]
    : 'VLong' {$t = helper.createVLongType();}
    ;

// List[T], List[I, T], List[T, n]; in List[I, N] the name N is a type or a constant, which Package decides
list returns [TypeInformation t]
    @init { TypeInformation index = null; IntegerLiteral count = null; }
    : l='List' '[' (integer_type_number ',' {index = $integer_type_number.t;})? type (',' integer_literal {count = $integer_literal.v;})? ']'
      {
        $t = helper.createListType(index != null ? index : helper.createVLongType(), count, $type.t);
        if (index != null && count == null && $type.ctx.ID() != null) {
            helper.unuse($type.t.typeName());
            helper.addAmbiguousListType($t, $l.line, $l.pos);
        }
        helper.addListType($t);
      }
    ;

array returns [TypeInformation t]
    @init { IntegerLiteral count = null; List<BitFieldElement> aliases = null; }
    : a='Array' '[' type (',' integer_literal {count = $integer_literal.v;})? ']' (array_aliases {aliases = $array_aliases.aliases;})?
      {
        $t = helper.createArrayType($type.t, count);
        if (aliases != null && $t.count().resolved() && aliases.size() > Math.abs($t.count().integerValue()))
            ErrorFactory.arrayAliasesTooMuch(aliases.get(Math.abs($t.count().integerValue())).name(), ParsePosition.apply(helper.src(), $a.line, $a.pos));
        helper.addArrayType($t, aliases, $a.line, $a.pos);
      }
    ;

array_aliases returns [List<BitFieldElement> aliases = new ArrayList<BitFieldElement>()]
    : '(' n=ID {$aliases.add(new BitFieldElement($n.text, $aliases.size()));} (',' n=ID {$aliases.add(new BitFieldElement($n.text, $aliases.size()));})* ')'
    ;

option_type returns [TypeInformation t]
    : 'Option' '[' type ']' {$t = helper.createTypeInformation("Option", $type.t, 0, null, null, null, null, null);}
    ;

// a type, a record type, or a dispatch type whose cases follow its fields
custom_type_def
    @init { boolean isRecord = false; RecordAttributes attributes = null; }
    : 'type' n=ID (':' record_type_def {isRecord = true; attributes = $record_type_def.attributes;})? '{' type_def_list
      ( {CustomType ct = helper.addCustomType($n.text, $type_def_list.ps, null, isRecord, attributes, true, $type_def_list.fs, null, null, false, $n.line, $n.pos);
         helper.beginDispatchType(ct);}
        dispatch_case_def+ {helper.endDispatchType();}
      | {helper.addCustomType($n.text, $type_def_list.ps, null, isRecord, attributes, false, $type_def_list.fs, null, null, false, $n.line, $n.pos);}
      ) '}'
    ;

record_type_def returns [RecordAttributes attributes]
    : 'Record' '[' e=record_def_entry {$attributes = $e.attributes;} (',' e=record_def_entry {$attributes = $attributes.merge($e.attributes);})* ']'
    ;

record_def_entry returns [RecordAttributes attributes]
    : n=ID {$attributes = helper.addRecordAttribute(null, $n.text, null);}
      ('(' p=option_param_def {$attributes = helper.addRecordAttribute($attributes, $n.text, $p.p);}
        (',' p=option_param_def {$attributes = helper.addRecordAttribute($attributes, $n.text, $p.p);})* ')')?
    ;

// a template base (type Page<T> { ... }) or an instance of one (type MemberPage = Page<Member>;)
template_def
    : 'type' n=ID '<' {helper.discardCheckingSymbolUsing();} template_params '>' '{' type_def_list '}'
      {
        helper.checkingSymbolUsing();
        helper.clearAnnotations();
        Template base = new Template();
        for (TypeInformation p : $template_params.types) base.parameters.add(p.typeName());
        base.params = $type_def_list.ps;
        base.fragments = $type_def_list.fs;
        templates.put($n.text, base);
      }
    | 'type' n=ID '=' b=ID '<' template_params '>' ';'
      {
        Template base = templates.get($b.text);
        if (base == null) helper.use($b.text, $b.line, $b.pos);
        List<String> arguments = new ArrayList<>();
        for (TypeInformation p : $template_params.types) arguments.add(p.typeName());
        CustomType ct = helper.addCustomType($n.text, base == null ? new ArrayList<Param>() : instantiate(base, $template_params.types, $n.line, $n.pos),
            null, false, null, false, base == null ? new ArrayList<CodeFragment>() : base.fragments, $b.text, arguments, false, $n.line, $n.pos);
        if (base != null && base.parameters.size() != arguments.size()) ErrorFactory.unmatchedTemplateParameter(ct);
      }
    ;

template_params returns [List<TypeInformation> types = new ArrayList<TypeInformation>()]
    : t=type {$types.add($t.t);} (',' t=type {$types.add($t.t);})*
    ;

type_def_list returns [List<Param> ps = new ArrayList<Param>(), List<CodeFragment> fs = new ArrayList<CodeFragment>()]
    : {helper.pushAnnotation();} (document_def? type_def[$ps, $fs])* {helper.popAnnotation();}
    ;

type_def[List<Param> ps, List<CodeFragment> fs]
    : param {$ps.add($param.p);}
    | code_block_def {$fs.add($code_block_def.fragment);}
    ;

dispatch_case_def
    : document_def? 'case' pure_integer_literal '=>' n=ID '{' type_def_list '}'
      {
        CustomType ct = helper.addCustomType($n.text, $type_def_list.ps, null, false, null, false, $type_def_list.fs, null, null, false, $n.line, $n.pos);
        helper.addDispatchCase($pure_integer_literal.v, ct, $n.line, $n.pos);
      }
    ;

enum_def
    @init { boolean isState = false; boolean isResult = false; TypeInformation size = null; }
    : ('state' {isState = true;} | 'result' {isResult = true;})? 'enum' n=ID (':' fixed_size_number {size = $fixed_size_number.t;})?
      '{' enum_elements '}' {helper.addEnumType($n.text, size, $enum_elements.elements, isState, isResult, null, $n.line, $n.pos);}
    ;

enum_elements returns [List<EnumElement> elements = new ArrayList<EnumElement>()]
    : {helper.pushAnnotation();} (document_def? enum_element {$elements.add($enum_element.e);})* {helper.popAnnotation();}
    ;

enum_element returns [EnumElement e]
    @init { IntegerLiteral value = null; boolean isDefault = false; }
    : n=ID ('=' integer_literal {value = $integer_literal.v;})? ('default' {isDefault = true;})? ','? document_left?
      {$e = helper.createEnumElement($n.text, value, isDefault, $n.line, $n.pos);}
    ;

bitfield_def
    : 'bitfield' n=ID ':' pure_integer_literal '{' bits_elements '}'
      {helper.addBitFieldType($n.text, $pure_integer_literal.v, $bits_elements.elements, $n.line, $n.pos);}
    ;

bits_elements returns [List<BitFieldElement> elements = new ArrayList<BitFieldElement>()]
    : n=ID ':' b=pure_integer_literal {$elements.add(new BitFieldElement($n.text, $b.v));}
      (',' n=ID ':' b=pure_integer_literal {$elements.add(new BitFieldElement($n.text, $b.v));})*
    ;

cmdid returns [int v]
    : pure_integer_literal {$v = $pure_integer_literal.v;}
    ;

category_def
    : 'category' n=ID '=' pure_integer_literal ';' {helper.setCategory($n.text, $pure_integer_literal.v, $n.line, $n.pos);}
    ;

constant_defs
    : 'const' (constant_def | '{' (document_def? constant_def)* '}')
    ;

constant_def
    : n=ID '=' default_param_value ';' {helper.registerConstant($n.text, $default_param_value.v, $n.line, $n.pos);}
    ;

external_defs
    @init { List<ExternalDefElem> elements = new ArrayList<>(); }
    : 'external' p=package_id '{' (external_def {elements.add($external_def.e);})* '}'
      {
        for (ExternalDefElem e : elements) {
            if (e.isStateSet()) helper.addStateSet(e.name(), null, $p.text, false, e.line(), e.pos());
            else if (e.isEnum()) helper.addEnumType(e.name(), e.indexType(), null, e.isStateEnum(), e.isResultStatus(), $p.text, e.line(), e.pos());
            else helper.addCustomType(e.name(), new ArrayList<Param>(), $p.text, false, null, e.isDispatch(), new ArrayList<CodeFragment>(), null, null, false, e.line(), e.pos());
        }
      }
    ;

external_def returns [ExternalDefElem e]
    @init { boolean isState = false; boolean isResult = false; TypeInformation size = null; }
    : 'type' n=ID ';' {$e = new ExternalDefElem($n.text, false, false, false, null, false, false, $n.line, $n.pos);}
    | 'dispatch' 'type' n=ID ';' {$e = new ExternalDefElem($n.text, true, false, false, null, false, false, $n.line, $n.pos);}
    | ('state' {isState = true;} | 'result' {isResult = true;})? 'enum' n=ID (':' fixed_size_number {size = $fixed_size_number.t;})? ';'
      {$e = new ExternalDefElem($n.text, false, true, false, size, isState, isResult, $n.line, $n.pos);}
    | 'stateset' n=(SHARP_ID | '*') ';' {$e = new ExternalDefElem($n.text, false, false, true, null, false, false, $n.line, $n.pos);}
    ;

code_block_def returns [CodeFragment fragment]
    : 'code' l=ID c=CODE_BLOCK {$fragment = helper.createCodeFragment($l.text, $c.text.substring(2, $c.text.length() - 2));}
    ;

stateset_defs
    : 'stateset' stateset_def ';'
    ;

stateset_def
    @init { List<String> states = new ArrayList<>(); }
    : n=SHARP_ID '=' x='!'? '[' s=ID {states.add($s.text);} (',' s=ID {states.add($s.text);})* ']'
      {helper.addStateSet($n.text, states, null, $x != null, $n.line, $n.pos);}
    ;

default_param_value returns [ParamDefaultValue v]
    : '-' d=default_param_value {$v = new InvertParamDefaultValue($d.v);}
    | pure_integer_literal {$v = helper.createLongDefaultParamValue($pure_integer_literal.v);}
    | n=ID {$v = helper.createIntegerLiteralDefaultParamValue(helper.getConstant($n.text, $n.line, $n.pos));}
    | floating_literal {$v = helper.createDoubleDefaultParamValue($floating_literal.v);}
    | boolean_literal {$v = helper.createBooleanDefaultParamValue($boolean_literal.v);}
    | s=STRING_LITERAL {$v = helper.createStringDefaultParamValue(helper.stripString($s.text));}
    | integer_range {$v = $integer_range.v;}
    | floating_range {$v = $floating_range.v;}
    | integer_array {$v = $integer_array.v;}
    | floating_array {$v = $floating_array.v;}
    | string_array {$v = $string_array.v;}
    | boolean_array {$v = $boolean_array.v;}
    | 'None' {$v = NoneParamDefaultValue$.MODULE$;}
    | object_default {$v = $object_default.v;}
    ;

integer_literal returns [IntegerLiteral v]
    : m='-'? pure_integer_literal {$v = helper.createIntegerLiteral($m == null ? $pure_integer_literal.v : -$pure_integer_literal.v);}
    | n=ID {$v = helper.getConstant($n.text, $n.line, $n.pos);}
    ;

pure_integer_literal returns [int v]
    : d=DEC_LITERAL {$v = helper.toInt($d.text);}
    | h=HEX_LITERAL {$v = helper.decodeHex($h.text);}
    ;

floating_literal returns [double v]
    : m='-'? f=FLOAT_LITERAL {$v = ($m == null ? 1 : -1) * Double.parseDouble($f.text);}
    ;

boolean_literal returns [boolean v]
    : 'true' {$v = true;}
    | 'false' {$v = false;}
    ;

// [min .. max : default]
integer_range returns [ParamDefaultValue v]
    @init { ParamDefaultValue d = null; }
    : '[' min=integer_literal '..' max=integer_literal (':' x=integer_literal {d = helper.createIntegerLiteralDefaultParamValue($x.v);})? ']'
      {$v = helper.createIntegerLiteralRangeDefaultParamValue($min.v, $max.v, d);}
    ;

floating_range returns [ParamDefaultValue v]
    @init { ParamDefaultValue d = null; }
    : '[' min=floating_literal '..' max=floating_literal (':' x=floating_literal {d = helper.createDoubleDefaultParamValue($x.v);})? ']'
      {$v = helper.createDoubleRangeDefaultParamValue($min.v, $max.v, d);}
    ;

integer_array returns [ParamDefaultValue v]
    @init { List<Long> l = new ArrayList<>(); }
    : '[' e=integer_literal {l.add($e.v.longValue());} (',' e=integer_literal {l.add($e.v.longValue());})* ']'
      {$v = helper.createLongArrayDefaultParamValue(l);}
    ;

floating_array returns [ParamDefaultValue v]
    @init { List<Double> l = new ArrayList<>(); }
    : '[' e=floating_literal {l.add($e.v);} (',' e=floating_literal {l.add($e.v);})* ']'
      {$v = helper.createDoubleArrayDefaultParamValue(l);}
    ;

string_array returns [ParamDefaultValue v]
    @init { List<String> l = new ArrayList<>(); }
    : '[' e=STRING_LITERAL {l.add(helper.stripString($e.text));} (',' e=STRING_LITERAL {l.add(helper.stripString($e.text));})* ']'
      {$v = helper.createStringArrayDefaultParamValue(l);}
    ;

boolean_array returns [ParamDefaultValue v]
    @init { List<Boolean> l = new ArrayList<>(); }
    : '[' e=boolean_literal {l.add($e.v);} (',' e=boolean_literal {l.add($e.v);})* ']'
      {$v = helper.createBooleanArrayDefaultParamValue(l);}
    ;

string_or_id returns [String s]
    : t=STRING_LITERAL {$s = helper.stripString($t.text);}
    | n=ID {$s = $n.text;}
    ;

// no model holds the default of an object: reported as deprecated
object_default returns [ParamDefaultValue v]
    : b='{' (object_param_default (',' object_param_default)*)? '}' {ErrorFactory.featureDeprecated("an object default", $b.line, $b.pos);}
    ;

object_param_default
    : ID '=' default_param_value
    ;

// documentation: "///" lines before what they document
document_def
    : {helper.beginAnnotation();} doc_line+ {helper.endAnnotation();}
    ;

// a "///<" line after what it documents
document_left
    : {helper.beginAnnotation();} DOC_LEFT doc_text? {helper.addDescription(helper.stripLineDocument($text, 4));} DOC_EOL {helper.endAnnotation();}
    ;

doc_line
    : DOC_START (tag | param_tag_line | doc_text? {helper.addDescription(helper.stripLineDocument($text, 3));}) DOC_EOL
    ;

tag
    : ( TAG_REQUEST {helper.beginRequestAnnotation();}
      | TAG_RESPONSE {helper.beginResponseAnnotation();}
      | TAG_ERROR e=DOC_WORD {helper.beginErrorAnnotation($e.text);}
      | TAG_NO_DEFAULT_STATUS {helper.setDefaultResultStatus(false);}
      ) t=doc_text? {helper.addDescription($t.ctx == null ? "" : helper.stripLineDocument($t.text, 0));}
    ;

param_tag_line
    : TAG_PARAM n=DOC_WORD {helper.beginParameterAnnotation($n.text);} t=doc_text? {helper.addDescription($t.ctx == null ? "" : helper.stripLineDocument($t.text, 0));}
    ;

// text that may hold "@" and tag names after its first word
doc_text
    : (doc_text_wo_at | DOC_AT) (doc_text_wo_at | DOC_AT | TAG_PARAM | TAG_REQUEST | TAG_RESPONSE | TAG_ERROR | TAG_NO_DEFAULT_STATUS)*
    ;

doc_text_wo_at
    : DOC_WORD+
    ;
