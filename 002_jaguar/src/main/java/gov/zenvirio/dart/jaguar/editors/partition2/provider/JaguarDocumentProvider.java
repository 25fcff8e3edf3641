package gov.zenvirio.dart.jaguar.editors.partition2.provider;

import gov.zenvirio.dart.jaguar.JaguarPlugin;
import gov.zenvirio.dart.jaguar.editors.partition2.scanner.JaguarPartitionScanner;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * Document provider of the source editor. Each document it creates gets a partitioner, built on
 * the plug-in's partition scanner, under the Jaguar partitioning that the source viewer
 * configuration names; the default partitioning is left alone.
 */
public class JaguarDocumentProvider extends FileDocumentProvider {

	protected IDocument createDocument(Object element) throws CoreException {
		IDocument document = super.createDocument(element);
		if (document != null) {
			IDocumentPartitioner partitioner = new FastPartitioner(JaguarPlugin.getDefault().getMyPartitionScanner(),
					JaguarPartitionScanner.PARTITION_CONTENTTYPES);
			((IDocumentExtension3) document).setDocumentPartitioner(JaguarPlugin.JAGUAR_PARTITIONING, partitioner);
			partitioner.connect(document);
		}
		return document;
	}
}
