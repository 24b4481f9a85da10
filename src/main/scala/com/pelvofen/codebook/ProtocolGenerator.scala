/*
 * Turns codebook definition files into generated output: it picks a generator for the requested
 * output kind, parses the reference files and then the source files, validates the definitions
 * they build, and hands them to the generator. Each file is parsed by its own ANTLR lexer and
 * parser, and all of them report to one shared counting error listener. Parsed definitions land in
 * the global Package registry, which is reset before each pass, so the reference pass must finish
 * and be copied out before the source pass starts. Grammar errors are counted, while semantic
 * problems arrive as exceptions that generate prints and turns into an empty result.
 */
package com.pelvofen.codebook

import java.io.{File, FileInputStream}

import org.antlr.v4.runtime._
import org.antlr.v4.runtime.misc.ParseCancellationException

object ProtocolGenerator {

  var apiBaseName : Option[String] = None

  /**
   * Builds a new generator for each call; note that "sphinx" yields a DocumentGenerator. An
   * unrecognised name prints an error and gives None.
   */
  def sourceGenerator(languageType:String) : Option[SourceGenerator] = {
    languageType match {
      case "scala" => Some(new ScalaSourceGenerator)
      case "csharp" => Some(new CsharpSourceGenerator)
      case "cpp" => Some(new CppSourceGenerator)
      case "bson" => Some(new BsonSourceGenerator)
      case "sphinx" => Some(new DocumentGenerator)
      case "liquibase" => Some(new LiquibaseSourceGenerator)
      case "mysql" => Some(new MysqlSourceGenerator)
      case "xlsx" => Some(new XlsxDocumentGenerator)
      case someOther =>
        println("[Error] Unknown language type:"+ someOther)
        None
    }
  }

  /**
   * One listener instance is attached to every lexer and parser, so its error count adds up across
   * all files of a pass until it is cleared.
   */
  private val _errorListener : CountingErrorListener = CountingErrorListener.INSTANCE

  /**
   * The tree returned by codebook() is discarded, so a file affects later steps only through what
   * the parse records as a side effect.
   */
  private def _evaluate(src: File) : Unit = {
    val source = new FileInputStream(src)

    val helper = new ParserHelper(src)

    val input = new ANTLRInputStream(source)
    // Naming the stream after the file path lets error reports point at the file.
    input.name = src.getPath

    val lexer = new CodebookLexer(input)

    // Removing ANTLR's default console listener leaves the counting listener as the only error
    // sink; the parser below does the same.
    lexer.removeErrorListeners()
    lexer.addErrorListener(_errorListener)
    lexer.helper = helper

    val tokenStream = new CommonTokenStream(lexer)

    val parser = new CodebookParser(tokenStream)

    parser.removeErrorListeners()
    parser.addErrorListener(_errorListener)
    parser.helper = helper

    parser.codebook()
  }

  private def _checkSourceFiles(sourceFiles: Set[File]) : Boolean = {
    // forall stops at the first missing file, so only that one is reported; an empty set passes.
    if(!sourceFiles.forall(f => {
      val r = f.exists() && f.isFile
      if(!r){
        System.err.println("[Error] File not found:" + f)
      }
      r
    })) {
      false
    }else{
      true
    }
  }

  private def _checkBaseDir(baseDir: File) : Boolean = {
    // A missing directory is created, and the result of mkdirs decides success; an existing plain
    // file fails.
    if(!baseDir.exists()) {
      baseDir.mkdirs()
    }else if(!baseDir.isDirectory) {
      false
    }else {
      true
    }
  }

  /**
   * None is tracked like any other name, so two definitions without a base name also warn, e.g.
   * Some("a"), None, Some("a"), None gives two warnings.
   */
  private def _checkApiBaseNameDuplication(defs:Iterable[ProtocolDefinitions]) : Unit = {
    var _baseNames = Set[Option[String]]()
    defs.foreach(d => {
      if(_baseNames.contains(d.apiBaseName)){
        System.err.println("[WARN] Duplicated ApiBaseName " + d.apiBaseName.map("\"" + _ + "\"").getOrElse("None") )
      }else{
        _baseNames += d.apiBaseName
      }

    })
  }

  /**
   * Convenience overload; withServerSkeleton becomes withServerApiHandlerSkeletonCode.
   */
  def generate(sourceFiles: Set[File],referenceFiles: Set[File], targetBaseDir: File, sourceGeneratorType: String, documentBaseDir: Option[File],
               withClientCode: Boolean = false, withServerCode: Boolean = false, withDocument: Boolean = false, withServerSkeleton: Boolean = false,forceUpdate: Boolean = false): Set[File] = {
    generate(sourceFiles,referenceFiles,targetBaseDir,sourceGeneratorType,documentBaseDir,
      GeneratorOptions(withClientCode = withClientCode, withServerCode = withServerCode, withServerApiHandlerSkeletonCode = withServerSkeleton,
        withDocument = withDocument, forceUpdate = forceUpdate))
  }

  def generate(sourceFiles: Set[File],referenceFiles: Set[File], targetBaseDir: File, sourceGeneratorType: String, documentBaseDir: Option[File], opts:GeneratorOptions) : Set[File] = {

    // An unknown generator type makes the map skip everything, and the getOrElse at the end
    // returns an empty set.
    sourceGenerator(sourceGeneratorType).map[Set[File]](sg=> {

      try {

        // The nested condition means a document directory, when given, must also pass
        // _checkBaseDir.
        if (_checkSourceFiles(sourceFiles) && _checkSourceFiles(referenceFiles) && _checkBaseDir(targetBaseDir) &&
          !(if (documentBaseDir.isDefined) {
            !_checkBaseDir(documentBaseDir.get)
          } else {
            false
          })) {
          // Reference pass: start from an empty registry and a zero error count.
          Package.initialize()
          _errorListener.clear()
          referenceFiles.foreach(src => {
            println("ref:"+src)
            _evaluate(src)
          })

          // Reference definitions are kept only if the whole reference pass had no errors;
          // otherwise the source pass still runs, but with no references.
          val refDefs = if(_errorListener.getErrorCount == 0) {
            Package.packages.values.foreach(_.checkValidation())

            Package.packages.values.filter(!_.isEmpty).map(_.definitions).map(d=>{
              d.isOnlyReference=true
              d
            }).toList
          }else{
            println(_errorListener.getErrorCount + " errors")
            List.empty[ProtocolDefinitions]
          }
          // Resetting again means the source pass sees none of the reference packages in the
          // registry; they survive only in refDefs.
          _errorListener.clear()
          Package.initialize()
          sourceFiles.foreach(src => {
            println(src)
            _evaluate(src)
          })

          if (_errorListener.getErrorCount == 0) {
            Package.packages.values.foreach(_.checkValidation())
            val defs = Package.packages.values.filter(!_.isEmpty).map(_.definitions).toList
            // Each definition's states are checked against every other source definition plus all
            // reference definitions.
            defs.foreach(d=>d.validateStates(defs.filter(_!=d) ++ refDefs))

            _checkApiBaseNameDuplication(defs)
            // A document is added when asked for, unless the chosen generator already reports the
            // language name sphinx.
            sg.generateSource(targetBaseDir, defs,refDefs, documentBaseDir, opts) ++
              (if (opts.withDocument && sg.languageName != "sphinx") new DocumentGenerator().generateSource(targetBaseDir, defs, refDefs, documentBaseDir, opts) else Set.empty)
          } else {
            println(_errorListener.getErrorCount + " errors")
            Set.empty
          }
        } else {
          Set.empty
        }
      } catch {
        // Each known failure is printed, with a parse position where one is available, and the run
        // yields an empty set.
        case e: UnknownIdentifierException =>
          System.err.println(
            e.unknown.parsePosition + " Unknown identifier used '" + e.unknown.name + "'")
          Set.empty
        case e: CommandIdDuplicated =>
          System.err.println(
            e.parsePosition2 + " Command id " + e.cmdId + " is duplicated. Previous definition is here " + e.parsePosition1)
          Set.empty
        case e: SymbolAlreadyUse => System.err.println(e.used.parsePosition + " Duplicated symbol: " + e.used.name); Set.empty
        case e: ParseCancellationException => System.err.println(e.getMessage); Set.empty
        case e: StateEnumNotDefinedException => System.err.println("State enum not defined for server code generation");Set.empty
        case e: MultipleStateEnumException => System.err.println("Multiple state enum defined:" + e.previous + " => " + e.now);Set.empty
        case e: InvalidBitFieldSize => System.err.println(e.parsePosition + " Invalid bit-field size"); Set.empty
        case e: CycleDependencies => System.err.println("Cyclic dependencies was found between " + e.dependants.mkString(",")); Set.empty
        case e: ArrayAliasesTooMuch => System.err.println(e.used.parsePosition + " Array aliases too much: " + e.used.name); Set.empty
        // Prints the message and the stack trace.
        case e: RuntimeException =>
          System.err.println(e.getMessage)
          e.printStackTrace()
          Set.empty
        case e: DuplicatedDispatchCase => System.err.println(e.parsePosition + " Duplicated dispatch case:" + e.dispatchCase); Set.empty
        // The category ID is printed in hexadecimal.
        case e: DuplicatedCategoryIds => System.err.println(e.parsePosition + " Duplicated Category ID:" + "%x".format(e.categoryId)); Set.empty
        case e: DuplicatedStateSet => System.err.println(e.parsePosition + " Duplicated State Set " + e.name); Set.empty
        case e: FeatureDeprecated => System.err.println("line " + e.line + ":" + e.pos + " " + e.message + " is deprecated"); Set.empty
        case e: UnknownTypeCase => System.err.println( "Unknown type case:" + e.typeInformation.typeName);println(e.typeInformation.typeName + " = " + e.typeInformation); Set.empty
        case e: UnknownExternalReference => System.err.println("Unknown external type reference : " + e.referenceName +  " in " + e.packageName + " from " + e.referenceFrom); Set.empty
        case e: UndefinedStateSetUse => System.err.println(e.parsePosition + " Undefined state-set '" + e.name + "' used at " + e.protocolName); Set.empty
        case e: ExcessRangeEnumElementValue => System.err.println(e.enumElement.parsePosition.getOrElse("") + " Excess range enum element value found : " + e.subTypeName + " in " + e.enumName); Set.empty
        case e: DuplicatedEnumElements => {
          // Reports the last duplicated element that has a position, or the name of the first
          // element if none has one.
          e.elements.reverse.find(_.parsePosition.nonEmpty) match {
            case Some(e2) => System.err.println(e2.parsePosition.get + " Duplicated enum element:" + e2.name)
            case None => System.err.println("Duplicated enum element:" + e.elements.head.name)
          }
          Set.empty
        }
        case e: UnknownOption => System.err.println(e); Set.empty
        case e: InvalidOptionValue => System.err.println(e); Set.empty
        case e: UnmatchedTemplateParameter => System.err.println("Unmatched template parameters: " + e.customType.fullName); Set.empty
        case e: InvalidDefaultValueType => System.err.println("Invalid default value type"); Set.empty
        case e: NeedsToDeclareAsRecordType => System.err.println(e.customType.fullName + " needs to declare as Record[" + e.recordTypeName + "].");Set.empty
        // Any other throwable, errors included, is printed with its stack trace instead of being
        // propagated.
        case e: Throwable =>
          System.err.println(e.getMessage)
          e.printStackTrace()
          Set.empty
      }
    }).getOrElse(Set())
  }

}
