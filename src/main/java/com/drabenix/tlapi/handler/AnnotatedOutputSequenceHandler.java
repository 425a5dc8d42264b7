package com.drabenix.tlapi.handler;

import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;

/**
 * An <code>OutputSequenceHandler</code> that passes the node ID of every stored
 * token to its <code>AnnotatedOutputSequence</code> before storing the token.
 *
 */
public class AnnotatedOutputSequenceHandler extends OutputSequenceHandler  {
    /** The AnnotatedOutputSequence that this handler is filling in */
    private AnnotatedOutputSequence m_annotatedOutputSequence;

    /**
     * Constructs an <code>AnnotatedOutputSequenceHandler</code> given an output sequence
     * to use for populating.
     *
     * @param annotatedOutputSequence The output sequence.
     */
    public AnnotatedOutputSequenceHandler(AnnotatedOutputSequence annotatedOutputSequence) {
        // The same instance is handed to the parent, so both views refer to one sequence.
        super(annotatedOutputSequence);
        // A typed reference is kept so that nextNodeId can be called without a cast on every
        // token.
        m_annotatedOutputSequence = annotatedOutputSequence;
    }

    /**
     * Stores a document token.
     *
     * @param nodeId              The node ID for this token.
     * @param characterEncoding     The character encoding.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeDocument(long nodeId, ByteArrayReference characterEncoding) throws Exception {
        // The node ID is given to the sequence before the token is stored. If super throws, the ID
        // has already been recorded with no matching token.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeDocument(nodeId, characterEncoding);
    }

    /**
     * Stores a namespace token.
     *
     * @param nodeId              The node ID for this token.
     * @param prefix              The namespace prefix.
     * @param uri                 The associated URI.
     * @param typeAnnotationIndex The type annotation index.
     * @param markup               markup relating to this namespace
     * @param wasDefaultAdded    The default flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeNamespace(long nodeId,
                                     ByteArrayReference prefix,
                                     ByteArrayReference uri,
                                     int typeAnnotationIndex,
                                     AttributeMarkup markup,
                                     boolean wasDefaultAdded
    ) throws Exception {
        // As with every override here, the ID goes first and then the token, in that order. These
        // methods are final, so a subclass cannot skip the ID step.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeNamespace(nodeId, prefix, uri, typeAnnotationIndex, markup, wasDefaultAdded);
    }

    /**
     * Stores an attribute token.
     *
     * @param nodeId              The node ID for this token.
     * @param namespacePrefix     The namespace prefix.
     * @param namespaceArrayIndex The array index of the namespace.
     * @param localName           The local name.
     * @param typeAnnotationIndex The type annotation index.
     * @param content             The type annotation of the attribute.
     * @param markup              markup related to this attribute token
     * @param wasDefaulted      The default flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeAttribute(long nodeId,
                                     ByteArrayReference namespacePrefix,
                                     int namespaceArrayIndex,
                                     ByteArrayReference localName,
                                     int typeAnnotationIndex,
                                     TypeAnnotation content,
                                     AttributeMarkup markup,
                                     boolean wasDefaulted
    ) throws Exception {
        // The attribute's ID is recorded before the parent stores it. The markup and content
        // objects are passed through unchanged.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeAttribute(nodeId,
                namespacePrefix,
                namespaceArrayIndex,
                localName,
                typeAnnotationIndex,
                content,
                markup,
                wasDefaulted);
    }

    /**
     * Stores a binary token.
     *
     * @param nodeId          The node ID for this token.
     * @param name            The name of the binary content.
     * @param content         The binary content.
     * @param typeAnnotationIndex The type annotation index.
     * @param isBinaryDataBase64Compliant The flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeBinary(long nodeId,
                                  ByteArrayReference name, ByteArrayReference content,
                                  int typeAnnotationIndex,
                                  boolean isBinaryDataBase64Compliant
    ) throws Exception {
        // The binary token gets its node ID first. The compliance flag is interpreted only by the
        // parent handler.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeBinary(nodeId, name, content, typeAnnotationIndex, isBinaryDataBase64Compliant);
    }

    /**
     * Stores a CDATA token.
     *
     * @param nodeId          The node ID for this token.
     * @param content         The content of the token.
     * @param typeAnnotationIndex The type annotation index.
     * @param isAnyWhiteSpace The flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeCData(long nodeId,
                                 ByteArrayReference content,
                                 int typeAnnotationIndex,
                                 boolean isAnyWhiteSpace
    ) throws Exception {
        // The CDATA token's ID is recorded before storing, keeping IDs in the same order as the
        // stored tokens.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeCData(nodeId, content, typeAnnotationIndex, isAnyWhiteSpace);
    }

    /**
     * Stores a Comment token.
     *
     * @param nodeId          The node ID for this token.
     * @param content         The comment.
     * @param typeAnnotationIndex The type annotation index.
     * @param isAnyWhiteSpace The flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeComment(long nodeId,
                                   ByteArrayReference content,
                                   int typeAnnotationIndex,
                                   boolean isAnyWhiteSpace
    ) throws Exception {
        // The comment token follows the same order: the ID first, then the stored content.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeComment(nodeId, content, typeAnnotationIndex, isAnyWhiteSpace);
    }

    /**
     * Stores an element open token.
     *
     * @param nodeId          The node ID for this token.
     * @param namespacePrefix The namespace prefix.
     * @param namespaceArrayIndex The array index of the namespace.
     * @param localName        The local name index.
     * @param content          The annotation of the element.
     * @param isGapContentModel The content model flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeElement(long nodeId,
                                   ByteArrayReference namespacePrefix,
                                   int namespaceArrayIndex,
                                   int localName,
                                   ElementAnnotation content,
                                   boolean isGapContentModel
    ) throws Exception {
        // Here localName is an int index, unlike the ByteArrayReference used for attributes. It is
        // forwarded as is after the ID is recorded.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeElement(nodeId,
                namespacePrefix,
                namespaceArrayIndex,
                localName,
                content,
                isGapContentModel);
    }

    /**
     * Stores a PI token.
     *
     * @param nodeId            The node ID for this token.
     * @param piTarget          The target of the PI.
     * @param content           The PI content.
     * @param targetArrayIndex   The array index of the target.
     * @param content1          Additional PI data.
     * @param wasDefaultAdded The default flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storePI(long nodeId,
                              ByteArrayReference piTarget,
                              ByteArrayReference content,
                              int targetArrayIndex,
                              ByteArrayReference content1,
                              boolean wasDefaultAdded
    ) throws Exception {
        // The PI's ID is recorded before the target and both content references reach the parent.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storePI(nodeId, piTarget, content, targetArrayIndex, content1, wasDefaultAdded);
    }

    /**
     * Stores a text token.
     *
     * @param nodeId          The node ID for this token.
     * @param content         The text.
     * @param typeAnnotationIndex The type annotation index.
     * @param isAnyWhiteSpace The flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeText(long nodeId,
                                ByteArrayReference content,
                                int typeAnnotationIndex,
                                boolean isAnyWhiteSpace
    ) throws Exception {
        // The text token's ID is recorded first. The whitespace flag is forwarded unchanged.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeText(nodeId, content, typeAnnotationIndex, isAnyWhiteSpace);
    }

    /**
     * Stores a white space token.
     *
     * @param nodeId          The node ID for this token.
     * @param content         The content of the token.
     * @param typeAnnotationIndex The type annotation index.
     * @param isAnyNonWhiteSpace The flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeWhiteSpace(long nodeId,
                                      ByteArrayReference content,
                                      int typeAnnotationIndex,
                                      boolean isAnyNonWhiteSpace
    ) throws Exception {
        // The whitespace token gets an ID like any other token. The flag here reports
        // non-whitespace content.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeWhiteSpace(nodeId, content, typeAnnotationIndex, isAnyNonWhiteSpace);
    }

    /**
     * Stores an XML declaration token.
     *
     * @param nodeId                The node ID for this token.
     * @param version               The version of the XML document.
     * @param encoding              The encoding of the XML document.
     * @param parserEncoding        The third declaration value.
     * @param parserVersion         The fourth declaration value.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeXMLDeclaration(long nodeId,
                                          ByteArrayReference version,
                                          ByteArrayReference encoding,
                                          ByteArrayReference parserEncoding,
                                          ByteArrayReference parserVersion
    ) throws Exception {
        // Even the XML declaration consumes a node ID before it is stored.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeXMLDeclaration(nodeId, version, encoding, parserEncoding, parserVersion);
    }

    /**
     * Stores a doc type declaration token.
     *
     * @param nodeId               The node ID for this token.
     * @param docTypeValue         The value of the document type declaration.
     * @param whiteSpaceBeforeDtd  The second declaration value.
     * @param whiteSpaceAfterDtd   The third declaration value.
     * @param markup                markup related to this doc type decl
     * @param wasDefaultAdded    The default flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeDocTypeDeclaration(long nodeId,
                                              ByteArrayReference docTypeValue,
                                              ByteArrayReference whiteSpaceBeforeDtd,
                                              ByteArrayReference whiteSpaceAfterDtd,
                                              DocTypeMarkup markup,
                                              boolean wasDefaultAdded
    ) throws Exception {
        // The doctype token's ID is recorded before its markup is passed to the parent.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeDocTypeDeclaration(nodeId,
                docTypeValue,
                whiteSpaceBeforeDtd,
                whiteSpaceAfterDtd,
                markup,
                wasDefaultAdded);
    }

    /**
     * Stores a typed value token.
     *
     * @param nodeId                  The node ID for this token.
     * @param typeAnnotationIndex     The type annotation index.
     * @param typedValue              Typed data value
     * @param isXSI_nil              The nil flag passed on to the output sequence handler.
     * @throws Exception If storing the token fails.
     */
    @Override
    public final void storeTypedValue(long nodeId,
                                      int typeAnnotationIndex,
                                      ByteArrayReference typedValue,
                                      boolean isXSI_nil
    ) throws Exception {
        // The typed value token's ID is recorded before the value and nil flag are stored.
        m_annotatedOutputSequence.nextNodeId(nodeId);
        super.storeTypedValue(nodeId, typeAnnotationIndex, typedValue, isXSI_nil);
    }

    /**
     * Sets the output sequence instance.
     *
     * @param outputSequence The new output sequence instance.  This may not be <code>null</code>.
     */
    @Override
    public void setOutputSequence(OutputSequence outputSequence) {
        // These checks run only with assertions enabled. With them off, a null or non-annotated
        // sequence fails at the cast below.
        assert outputSequence != null : "AnnotatedOutputSequenceHandler::setOutputSequence(): outputSequence " +
                "is null.";
        assert outputSequence instanceof AnnotatedOutputSequence :
                "AnnotatedOutputSequenceHandler::setOutputSequence(): outputSequence " +
                        "is not annotated.";

        // The cast happens before either field is updated. A ClassCastException therefore leaves
        // both this handler and the parent on the previous sequence.
        m_annotatedOutputSequence = (AnnotatedOutputSequence) outputSequence;
        super.setOutputSequence(outputSequence);
    }
}
