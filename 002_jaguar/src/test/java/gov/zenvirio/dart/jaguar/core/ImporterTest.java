/*
 * Two JUnit tests run fixed deck text through the Importer and through a FastPartitioner built on
 * JaguarPartitionScanner, then compare the results. The first test pulls keyword groups until an
 * empty one comes back and checks their names, offsets, comments and values. The second lists
 * every partition as type:text.
 */
package gov.zenvirio.dart.jaguar.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import gov.zenvirio.dart.jaguar.core.parse.KeywordGroup;
import gov.zenvirio.dart.jaguar.editors.partition2.scanner.JaguarPartitionScanner;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.junit.jupiter.api.Test;

/**
 * The rules that every deck goes through before the workbench shows it: the Importer's split into
 * keyword groups, and the source partitions.
 */
public class ImporterTest {
    /**
     * Holds a leading comment line, a quoted value, a keyword whose subkeywords carry values, a
     * negative number and a trailing comment, so each group accessor checked below has something
     * to read.
     */
    static final String DECK = "# the method\nmethod\n  id_method = 'm1'\n  sampling samples = 10 seed -5 # lhs\n";

    @Test
    public void splitsDeckIntoKeywordGroupsWithOffsets() {
        Importer importer = new Importer(DECK);
        List<KeywordGroup> groups = new ArrayList<>();
        // The loop ends at the first empty group.
        for (KeywordGroup g = importer.getNextKeyword2(); !g.isEmpty(); g = importer.getNextKeyword2()) {
            groups.add(g);
        }
        assertEquals(List.of("method", "id_method", "sampling", "samples", "seed"),
                groups.stream().map(g -> g.getKeyword().getValue()).toList());
        assertEquals("# the method", groups.get(0).getPreKeywordCommentsString().trim());
        // "# the method" is 12 characters, so the newline sits at index 12 and "method" starts at
        // offset 13.
        assertEquals(DECK.indexOf("\nmethod") + 1, groups.get(0).getKeyword().getStartOffset());
        assertEquals("'m1'", groups.get(1).getPostValueString().trim());
        assertEquals("10", groups.get(3).getPostValueString().trim());
        assertEquals("-5", groups.get(4).getPostValueString().trim());
        // sampling has no value of its own, so its post-value text must stop before the next
        // keyword, samples.
        assertFalse(groups.get(2).getPostValueString().contains("samples"));
    }

    @Test
    public void partitionsCommentsAndStrings() {
        // The # inside 'a # b' stays in the string partition, because the string rule consumes it
        // from the opening quote.
        IDocument doc = new Document("id_method = 'a # b' # note\ndescriptors \"x1\"\n");
        FastPartitioner partitioner = new FastPartitioner(new JaguarPartitionScanner(),
                JaguarPartitionScanner.PARTITION_CONTENTTYPES);
        partitioner.connect(doc);
        List<String> types = new ArrayList<>();
        for (ITypedRegion r : partitioner.computePartitioning(0, doc.getLength())) {
            types.add(r.getType() + ":" + doc.get().substring(r.getOffset(), r.getOffset() + r.getLength()));
        }
        // __dftl_partition_content_type is IDocument.DEFAULT_CONTENT_TYPE, which fills the gaps
        // between typed partitions. The comment partition keeps the newline that ends its line.
        assertEquals(List.of("__dftl_partition_content_type:id_method = ", "__jaguar_single_quote_string:'a # b'",
                "__dftl_partition_content_type: ", "__jaguar_comment:# note\n",
                "__dftl_partition_content_type:descriptors ", "__jaguar_double_quote_string:\"x1\"",
                "__dftl_partition_content_type:\n"), types);
    }
}
