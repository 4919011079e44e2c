// Stand-in: the SAML token class of the identity library: a SAML 2.0 assertion issued by the
// token-service stand-in, written to and parsed from XML, signed by the issuer's key.
package com.vmware.identity.token.impl;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SubjectNameId;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import standin.sso.Certificates;
import standin.sso.Crypto;

/**
 * Immutable. The signature covers every claim (see {@link #signedContent()}); a token parsed from
 * XML is only trusted after {@link #verifySignature(Collection)} and {@link #checkTime(long)}.
 */
public final class SamlTokenImpl implements SamlToken {

   static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
   static final String DS = "http://www.w3.org/2000/09/xmldsig#";
   static final String ST = "urn:standin:sso";
   static final String UPN = "http://schemas.xmlsoap.org/claims/UPN";
   static final String HOK = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";
   static final String BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";

   private final String id;
   private final String issuer;
   private final PrincipalId subject;
   private final List<PrincipalId> groups;
   private final long startMillis;
   private final long expirationMillis;
   private final boolean renewable;
   private final boolean delegable;
   private final X509Certificate confirmationCertificate;
   private final List<PrincipalId> delegationChain;
   private final Set<String> audience;
   private final byte[] signature;
   private final X509Certificate signerCertificate;

   /**
    * An unsigned token with the given claims (the token service signs it with
    * {@link #sign(PrivateKey, X509Certificate)}).
    *
    * @param confirmationCertificate the holder-of-key certificate, or null for a bearer token
    */
   public SamlTokenImpl(String id, String issuer, PrincipalId subject, List<PrincipalId> groups,
         Date startTime, Date expirationTime, boolean renewable, boolean delegable,
         X509Certificate confirmationCertificate, List<PrincipalId> delegationChain,
         Set<String> audience) {
      this(id, issuer, subject, groups, startTime.getTime(), expirationTime.getTime(), renewable,
            delegable, confirmationCertificate, delegationChain, audience, null, null);
   }

   private SamlTokenImpl(String id, String issuer, PrincipalId subject, List<PrincipalId> groups,
         long start, long expiration, boolean renewable, boolean delegable,
         X509Certificate confirmationCertificate, List<PrincipalId> delegationChain,
         Set<String> audience, byte[] signature, X509Certificate signerCertificate) {
      this.id = id;
      this.issuer = issuer;
      this.subject = subject;
      this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
      this.startMillis = start;
      this.expirationMillis = expiration;
      this.renewable = renewable;
      this.delegable = delegable;
      this.confirmationCertificate = confirmationCertificate;
      this.delegationChain = Collections.unmodifiableList(new ArrayList<>(delegationChain));
      this.audience = Collections.unmodifiableSet(new LinkedHashSet<>(audience));
      this.signature = signature;
      this.signerCertificate = signerCertificate;
   }

   /** Parses a token from its XML, without checking its signature or validity period. */
   public SamlTokenImpl(String xml) throws InvalidTokenException {
      this(parse(xml));
   }

   private SamlTokenImpl(SamlTokenImpl parsed) {
      this(parsed.id, parsed.issuer, parsed.subject, parsed.groups, parsed.startMillis,
            parsed.expirationMillis, parsed.renewable, parsed.delegable,
            parsed.confirmationCertificate, parsed.delegationChain, parsed.audience,
            parsed.signature, parsed.signerCertificate);
   }

   /** A copy signed with the issuer's key; the signer certificate goes into the XML's key info. */
   public SamlTokenImpl sign(PrivateKey issuerKey, X509Certificate issuerCertificate) {
      return new SamlTokenImpl(id, issuer, subject, groups, startMillis, expirationMillis,
            renewable, delegable, confirmationCertificate, delegationChain, audience,
            Crypto.sign(issuerKey, signedContent()), issuerCertificate);
   }

   /** @throws InvalidTokenException unless one of the certificates' keys made the signature */
   public void verifySignature(Collection<X509Certificate> trustedSigners) throws InvalidTokenException {
      if (signature == null) {
         throw new InvalidTokenException("The token " + id + " is not signed");
      }
      byte[] content = signedContent();
      for (X509Certificate signer : trustedSigners) {
         if (Crypto.verify(signer, content, signature)) {
            return;
         }
      }
      throw new InvalidTokenException("The signature of token " + id + " of " + subject
            + " is not valid or not made by a trusted token service (issuer " + issuer + ")");
   }

   /** @throws InvalidTokenException when the token is not yet or no longer valid */
   public void checkTime(long clockToleranceSec) throws InvalidTokenException {
      long now = System.currentTimeMillis();
      long tolerance = clockToleranceSec * 1000;
      if (now + tolerance < startMillis) {
         throw new InvalidTokenException("The token " + id + " is not valid before "
               + Instant.ofEpochMilli(startMillis));
      }
      if (now - tolerance >= expirationMillis) {
         throw new InvalidTokenException("The token " + id + " of " + subject + " expired at "
               + Instant.ofEpochMilli(expirationMillis));
      }
   }

   @Override
   public String getId() {
      return id;
   }

   @Override
   public String getIssuer() {
      return issuer;
   }

   @Override
   public PrincipalId getSubject() {
      return subject;
   }

   @Override
   public SubjectNameId getSubjectNameId() {
      return new SubjectNameId(subject.toString(), UPN);
   }

   @Override
   public List<PrincipalId> getGroupList() {
      return groups;
   }

   @Override
   public Date getExpirationTime() {
      return new Date(expirationMillis);
   }

   @Override
   public boolean isRenewable() {
      return renewable;
   }

   public boolean isDelegable() {
      return delegable;
   }

   public ConfirmationType getConfirmationType() {
      return confirmationCertificate == null ? ConfirmationType.BEARER : ConfirmationType.HOLDER_OF_KEY;
   }

   @Override
   public X509Certificate getConfirmationCertificate() {
      return confirmationCertificate;
   }

   @Override
   public List<PrincipalId> getDelegationChain() {
      return delegationChain;
   }

   @Override
   public Set<String> getAudience() {
      return audience;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof SamlTokenImpl && ((SamlTokenImpl) o).toXml().equals(toXml());
   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }

   @Override
   public String toString() {
      return "SamlToken[" + id + ", " + subject + ", " + getConfirmationType() + ", expires "
            + Instant.ofEpochMilli(expirationMillis) + "]";
   }

   /** Every claim, length-prefixed, in a fixed order: the bytes the issuer signs. */
   private byte[] signedContent() {
      // Unlike a SAML 2.0 assertion signed with XML Signature, where the signature covers the
      // canonicalized XML through a SignedInfo element and a digest, this stub signs its own
      // encoding of the claims. Each claim is written as its UTF-8 byte length, a colon and the
      // bytes, so an id "abc" becomes "3:abc". Each of the three lists is preceded by its size
      // written the same way, so two groups add "1:2" ahead of the two names. A missing
      // confirmation certificate is written as "0:".
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      List<String> fields = new ArrayList<>(List.of(id, issuer, subject.getName(),
            subject.getDomain(), Long.toString(startMillis), Long.toString(expirationMillis),
            Boolean.toString(renewable), Boolean.toString(delegable), base64(confirmationCertificate)));
      for (List<String> list : List.of(names(groups), names(delegationChain), new ArrayList<>(audience))) {
         fields.add(Integer.toString(list.size()));
         fields.addAll(list);
      }
      for (String field : fields) {
         byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
         out.writeBytes((bytes.length + ":").getBytes(StandardCharsets.US_ASCII));
         out.writeBytes(bytes);
      }
      return out.toByteArray();
   }

   private static List<String> names(List<PrincipalId> principals) {
      List<String> result = new ArrayList<>();
      for (PrincipalId principal : principals) {
         result.add(principal.getDomain() + "\\" + principal.getName());
      }
      return result;
   }

   private static String base64(X509Certificate certificate) {
      try {
         return certificate == null ? "" : Base64.getEncoder().encodeToString(certificate.getEncoded());
      } catch (CertificateEncodingException e) {
         throw new IllegalStateException(e);
      }
   }

   // --- XML ---

   @Override
   public String toXml() {
      try {
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         Element assertion = doc.createElementNS(SAML, "saml2:Assertion");
         doc.appendChild(assertion);
         assertion.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", DS);
         assertion.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:st", ST);
         assertion.setAttribute("ID", id);
         assertion.setAttribute("IssueInstant", Instant.ofEpochMilli(startMillis).toString());
         assertion.setAttribute("Version", "2.0");
         child(assertion, SAML, "saml2:Issuer", issuer);
         if (signature != null) {
            // The ds:Signature written here holds only SignatureMethod, SignatureValue and
            // KeyInfo. An XML Signature as SAML 2.0 uses it also carries SignedInfo with a
            // Reference and DigestValue, so other SAML libraries cannot check this signature, and
            // only verifySignature here can.
            Element sig = child(assertion, DS, "ds:Signature", null);
            child(sig, DS, "ds:SignatureMethod", null).setAttribute("Algorithm",
                  signerCertificate == null ? "" : Crypto.signatureAlgorithm(signerCertificate.getPublicKey()));
            child(sig, DS, "ds:SignatureValue", Base64.getEncoder().encodeToString(signature));
            if (signerCertificate != null) {
               keyInfo(sig, signerCertificate);
            }
         }
         Element subjectElement = child(assertion, SAML, "saml2:Subject", null);
         child(subjectElement, SAML, "saml2:NameID", subject.toString()).setAttribute("Format", UPN);
         Element confirmation = child(subjectElement, SAML, "saml2:SubjectConfirmation", null);
         confirmation.setAttribute("Method", confirmationCertificate == null ? BEARER : HOK);
         if (confirmationCertificate != null) {
            keyInfo(child(confirmation, SAML, "saml2:SubjectConfirmationData", null),
                  confirmationCertificate);
         }
         Element conditions = child(assertion, SAML, "saml2:Conditions", null);
         conditions.setAttribute("NotBefore", Instant.ofEpochMilli(startMillis).toString());
         conditions.setAttribute("NotOnOrAfter", Instant.ofEpochMilli(expirationMillis).toString());
         if (!audience.isEmpty()) {
            Element restriction = child(conditions, SAML, "saml2:AudienceRestriction", null);
            for (String value : audience) {
               child(restriction, SAML, "saml2:Audience", value);
            }
         }
         if (!delegable) {
            child(conditions, SAML, "saml2:ProxyRestriction", null).setAttribute("Count", "0");
         }
         child(conditions, ST, "st:RenewRestriction", null).setAttribute("Renewable",
               Boolean.toString(renewable));
         Element chain = child(conditions, ST, "st:DelegationChain", null);
         for (PrincipalId delegate : delegationChain) {
            child(chain, ST, "st:Delegate", null).setAttribute("NameID", delegate.toString());
         }
         Element attributes = child(assertion, SAML, "saml2:AttributeStatement", null);
         Element groupAttribute = child(attributes, SAML, "saml2:Attribute", null);
         groupAttribute.setAttribute("Name", "Groups");
         for (String group : names(groups)) {
            child(groupAttribute, SAML, "saml2:AttributeValue", group);
         }
         StringWriter writer = new StringWriter();
         javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.transform(new DOMSource(doc), new StreamResult(writer));
         return writer.toString();
      } catch (Exception e) {
         throw new IllegalStateException("Cannot write the token as XML", e);
      }
   }

   private static Element child(Element parent, String ns, String name, String text) {
      Element element = parent.getOwnerDocument().createElementNS(ns, name);
      if (text != null) {
         element.setTextContent(text);
      }
      parent.appendChild(element);
      return element;
   }

   private static void keyInfo(Element parent, X509Certificate certificate) {
      Element data = child(child(parent, DS, "ds:KeyInfo", null), DS, "ds:X509Data", null);
      child(data, DS, "ds:X509Certificate", base64(certificate));
   }

   private static SamlTokenImpl parse(String xml) throws InvalidTokenException {
      if (xml == null) {
         throw new InvalidTokenException("No token");
      }
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
               .getDocumentElement();
         if (!SAML.equals(root.getNamespaceURI()) || !"Assertion".equals(root.getLocalName())) {
            throw new InvalidTokenException("Not a SAML assertion");
         }
         Element subjectElement = first(root, SAML, "Subject");
         Element confirmation = first(subjectElement, SAML, "SubjectConfirmation");
         X509Certificate confirmationCert = null;
         if (HOK.equals(confirmation.getAttribute("Method"))) {
            confirmationCert = certificate(first(confirmation, DS, "X509Certificate"));
         }
         Element conditions = first(root, SAML, "Conditions");
         Set<String> audience = new LinkedHashSet<>();
         for (Element element : all(conditions, SAML, "Audience")) {
            audience.add(element.getTextContent());
         }
         List<PrincipalId> chain = new ArrayList<>();
         for (Element element : all(conditions, ST, "Delegate")) {
            chain.add(upn(element.getAttribute("NameID")));
         }
         List<PrincipalId> groups = new ArrayList<>();
         for (Element element : all(root, SAML, "AttributeValue")) {
            String value = element.getTextContent();
            int slash = value.indexOf('\\');
            if (slash <= 0) {
               throw new InvalidTokenException("Malformed group " + value);
            }
            groups.add(new PrincipalId(value.substring(slash + 1), value.substring(0, slash)));
         }
         byte[] signature = null;
         X509Certificate signer = null;
         List<Element> signatures = all(root, DS, "Signature");
         if (!signatures.isEmpty()) {
            signature = Base64.getMimeDecoder().decode(first(signatures.get(0), DS, "SignatureValue")
                  .getTextContent());
            List<Element> signerCerts = all(signatures.get(0), DS, "X509Certificate");
            signer = signerCerts.isEmpty() ? null : certificate(signerCerts.get(0));
         }
         // Any ProxyRestriction element, whatever its Count, makes the parsed token non-delegable.
         // In SAML 2.0 only a Count of 0 forbids further delegation, and a larger Count allows
         // that many more steps.
         return new SamlTokenImpl(root.getAttribute("ID"), first(root, SAML, "Issuer").getTextContent(),
               upn(first(subjectElement, SAML, "NameID").getTextContent()), groups,
               Instant.parse(conditions.getAttribute("NotBefore")).toEpochMilli(),
               Instant.parse(conditions.getAttribute("NotOnOrAfter")).toEpochMilli(),
               Boolean.parseBoolean(first(conditions, ST, "RenewRestriction").getAttribute("Renewable")),
               all(conditions, SAML, "ProxyRestriction").isEmpty(), confirmationCert, chain, audience,
               signature, signer);
      } catch (InvalidTokenException e) {
         throw e;
      } catch (Exception e) {
         throw new InvalidTokenException("Malformed SAML token: " + e.getMessage(), e);
      }
   }

   private static PrincipalId upn(String value) throws InvalidTokenException {
      int at = value.lastIndexOf('@');
      if (at <= 0 || at == value.length() - 1) {
         throw new InvalidTokenException("Malformed principal name " + value);
      }
      return new PrincipalId(value.substring(0, at), value.substring(at + 1));
   }

   private static X509Certificate certificate(Element element) {
      return Certificates.parseCertificate(Base64.getMimeDecoder().decode(element.getTextContent()));
   }

   private static Element first(Element parent, String ns, String localName) throws InvalidTokenException {
      List<Element> found = all(parent, ns, localName);
      if (found.isEmpty()) {
         throw new InvalidTokenException("Malformed SAML token: no " + localName);
      }
      return found.get(0);
   }

   private static List<Element> all(Element parent, String ns, String localName) {
      NodeList nodes = parent.getElementsByTagNameNS(ns, localName);
      List<Element> result = new ArrayList<>();
      for (int i = 0; i < nodes.getLength(); i++) {
         result.add((Element) nodes.item(i));
      }
      return result;
   }
}
