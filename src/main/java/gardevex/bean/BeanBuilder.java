package gardevex.bean;

import java.io.IOException;
import java.util.List;

import gardevex.Util;
import gardevex.io.FileUtility;

/**
 * BeanBuilder takes a list of keywords and generates class code.  The
 * intent is to help people who are stuck in the &quot;bean rut.&quot;
 *
 * BeanBuilder is invoked from the command line.  One argument is supported and
 * that is the path to the class source code to generate.  The program requires
 * that the input text be a list of comma, space, tab, newline, and semicolon-
 * delimited words.  It makes the assumption that the first word is the primary
 * key of the class.  The class code generated is stored in the file as specified
 * in the command line.
 *
 *  
 */


public class BeanBuilder {


	/**
	 * Main entry point.
	 */

	public static void main( String args[] ) {

		// check parameters

		if ( args.length != 1 ) {
			// Exactly one argument is required: the path that is both read for field names and
			// overwritten with the generated source.
			System.out.println( "Usage: java gardevex.bean.BeanBuilder <filename>" );
			return;
		}

		// load field names

		List<String> fields;

		try {
			// Each character is its own delimiter and empty tokens are dropped, so "id, name;;age"
			// yields three fields.
			fields = Util.tokenize( FileUtility.loadText( args[0] ), ", \r\n\t;" );
			if ( fields.size() == 0 ) {
				System.out.println( "File format error: no data found" );
				return;
			}
		} catch ( IOException e ) {
			System.out.println( "Error reading file " + args[0] + ": " + e.getMessage() );
			return;
		}

		// compute the class name by paring the file suffix

		String classname = new java.io.File( args[0] ).getName();
		// Cut at the first dot, so "Person.bean.txt" gives "Person". A name starting with a dot is
		// kept whole.
		if ( classname.indexOf( "." ) > 0 ) {
			classname = classname.substring( 0, classname.indexOf( "." ));
		}

		// generate the source code

		StringBuffer buf = new StringBuffer();

		buf.append( "import gardevex.bean.*;\n\n" );

		buf.append( "public class " ).append( classname ).append( " extends DatabaseBean {\n" );

		for ( String field : fields ) {
			buf.append( "\tprivate String _" ).append( field ).append( ";\n" );
		}

		buf.append( "\n\tpublic " ).append( classname ).append( "() {\n" );
		for ( String field : fields ) {
			buf.append( "\t\t_" ).append( field ).append( " = null;\n" );
		}
		// The first field becomes the primary key. The empty check above guarantees it exists.
		buf.append( "\t\tsetPrimaryKey(\"" ).append( fields.get( 0 )).append( "\");\n" );
		buf.append( "\t}\n\n" );
		buf.append( "\tprotected String[] getDatabaseFieldNames() {\n\t\treturn new String[] { \"" );
		for ( int i = 0; i < fields.size(); i++ ) {
			// For fields id and name this emits { "id", "name" }. The opening and closing quotes
			// come from the lines around the loop.
			if ( i > 0 ) buf.append( "\", \"" );
			buf.append( fields.get( i ));
		}
		buf.append( "\" };\n\t}\n\n" );

		for ( String field : fields ) {
			buf.append( "\tpublic String get" ).append( BeanUtil.hungarianize( field )).append( "() " );
			buf.append( "{ return _" ).append( field ).append( "; }\n" );
		}
		buf.append( "\n" );
		for ( String field : fields ) {
			buf.append( "\tpublic void set" ).append( BeanUtil.hungarianize( field )).append( "(String s) " );
			buf.append( "{ _" ).append( field ).append( " = s; }\n" );
		}

		buf.append( "}\n" );

		// store the code

		try {
			// The generated source replaces the field list in the same file.
			FileUtility.storeText( args[0], buf.toString() );
		} catch ( IOException e ) {
			System.out.println( "Error storing file: " + e.getMessage() );
		}
	}
}
