lexer grammar CodebookLexer;

@members {
public ParserHelper helper;
}

PACKAGE : 'package' ;
IMPORT : 'import' ;
OPTION : 'option' ;
CONST : 'const' ;
TYPE : 'type' ;
RECORD : 'Record' ;
CASE : 'case' ;
HEADER : 'header' ;
INTERNAL : 'internal' ;
RESPONSE : 'response' ;
EXTERNAL : 'external' ;
DISPATCH : 'dispatch' ;
STATE : 'state' ;
RESULT : 'result' ;
ENUM : 'enum' ;
DEFAULT : 'default' ;
BITFIELD : 'bitfield' ;
STATESET : 'stateset' ;
CATEGORY : 'category' ;
PROTOCOL : 'protocol' ;
ERRORS : 'errors' ;
DISABLED : 'disabled' ;
CODE : 'code' ;
VAL : 'val' ;
NONE : 'None' ;
TRUE : 'true' ;
FALSE : 'false' ;

BYTE : 'Byte' ;
SHORT : 'Short' ;
INT : 'Int' ;
LONG : 'Long' ;
FLOAT : 'Float' ;
DOUBLE : 'Double' ;
VLONG : 'VLong' ;
BOOLEAN : 'Boolean' ;
STRING : 'String' ;
BYTESTRING : 'ByteString' ;
LIST : 'List' ;
ARRAY : 'Array' ;
OPTION_TYPE : 'Option' ;

SEMI : ';' ;
COLON : ':' ;
COMMA : ',' ;
DOTDOT : '..' ;
DOT : '.' ;
THEN : '=>' ;
NEXT : '->' ;
ASSIGN : '=' ;
LBRACE : '{' ;
RBRACE : '}' ;
LBRACK : '[' ;
RBRACK : ']' ;
LPAREN : '(' ;
RPAREN : ')' ;
LT : '<' ;
GT : '>' ;
BAR : '|' ;
NOT : '!' ;
STAR : '*' ;
PLUS : '+' ;
MINUS : '-' ;
TILDE : '~' ;

ID : [A-Za-z_] [A-Za-z0-9_]* ;
SHARP_ID : '#' [A-Za-z_] [A-Za-z0-9_]* ;
HEX_LITERAL : '0' [xX] [0-9A-Fa-f]+ ;
FLOAT_LITERAL : [0-9]+ '.' [0-9]+ ;
DEC_LITERAL : [0-9]+ ;
STRING_LITERAL : '"' (~["\\\r\n] | '\\' .)* '"' ;
// raw code copied into the generated class: %{ ... }%
CODE_BLOCK : '%{' .*? '}%' ;

DOC_LEFT : '///<' -> pushMode(DOC) ;
DOC_START : '///' -> pushMode(DOC) ;
// "//" and "////..." are comments, "///" is documentation
LINE_COMMENT : '//' (~[/\r\n] ~[\r\n]* | '//' ~[\r\n]*)? -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
WS : [ \t\r\n]+ -> skip ;

mode DOC;

DOC_EOL : '\r'? '\n' -> popMode ;
DOC_WS : [ \t]+ -> channel(HIDDEN) ;
TAG_PARAM : '@param' ;
TAG_REQUEST : '@request' ;
TAG_RESPONSE : '@response' ;
TAG_ERROR : '@error' ;
TAG_NO_DEFAULT_STATUS : '@noDefaultStatus' ;
DOC_AT : '@' ;
DOC_WORD : ~[@ \t\r\n]+ ;
