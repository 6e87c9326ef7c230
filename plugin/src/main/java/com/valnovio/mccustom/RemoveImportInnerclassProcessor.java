package com.valnovio.mccustom;

import org.cadixdev.mercury.RewriteContext;
import org.cadixdev.mercury.SourceRewriter;

/**
 * Added to Mercury before the remapper in both generatePatches and applyPatches.
 */
public class RemoveImportInnerclassProcessor implements SourceRewriter {
	@Override
	public void rewrite(RewriteContext context) throws Exception {
		// Drops any import of "record" from the rewritten sources
		context.createImportRewrite().removeImport("record");
	}
}
