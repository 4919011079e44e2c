// Stand-in infrastructure: the SSO-signed HTTP request header that SsoOverRestVerifierUtil
// checks, and the client side that makes it (for callers and tests of the stand-ins).
//
//   Authorization: SIGN token="<base64 of the token XML>", nonce="<epoch millis>:<random>",
//                  bodyhash="<base64 SHA-256 of the body>", signature_alg="SHA256withRSA",
//                  signature="<base64 signature>"
// The signature is made with the token's holder-of-key private key over the UTF-8 text
//   METHOD "\n" REQUEST-URI ["?" QUERY] "\n" NONCE "\n" BODYHASH
package standin.sso;

import com.vmware.vim.sso.client.SamlToken;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignedRequestHeader {

   public static final String HEADER = "Authorization";
   public static final String SCHEME = "SIGN";

   private static final SecureRandom RANDOM = new SecureRandom();
   private static final Pattern PARAM = Pattern.compile("\\s*([a-z_]+)=\"([^\"]*)\"\\s*(,|$)");

   private SignedRequestHeader() {
   }

   /**
    * The value of the Authorization header for a request signed now.
    *
    * @param requestUri the path as the server sees it, with "?" and the query when there is one
    * @param key the private key of the token's holder-of-key certificate
    */
   public static String create(String method, String requestUri, byte[] body, SamlToken token,
         PrivateKey key) {
      return create(method, requestUri, body, token, key, System.currentTimeMillis());
   }

   /** As {@link #create(String, String, byte[], SamlToken, PrivateKey)}, dated at the given time. */
   public static String create(String method, String requestUri, byte[] body, SamlToken token,
         PrivateKey key, long timestampMillis) {
      String nonce = timestampMillis + ":" + Long.toHexString(RANDOM.nextLong());
      String bodyHash = bodyHash(body);
      byte[] signature = Crypto.sign(key, signedText(method, requestUri, nonce, bodyHash));
      return SCHEME + " token=\"" + Base64.getEncoder().encodeToString(
            token.toXml().getBytes(StandardCharsets.UTF_8)) + "\", nonce=\"" + nonce
            + "\", bodyhash=\"" + bodyHash + "\", signature_alg=\"" + Crypto.signatureAlgorithm(key)
            + "\", signature=\"" + Base64.getEncoder().encodeToString(signature) + "\"";
   }

   public static String bodyHash(byte[] body) {
      return Base64.getEncoder().encodeToString(Crypto.sha256(body == null ? new byte[0] : body));
   }

   public static byte[] signedText(String method, String requestUri, String nonce, String bodyHash) {
      return (method + "\n" + requestUri + "\n" + nonce + "\n" + bodyHash)
            .getBytes(StandardCharsets.UTF_8);
   }

   /** @return the parameters of a SIGN header, or null when the value is not one */
   public static Map<String, String> parse(String value) {
      if (value == null || !value.startsWith(SCHEME + " ")) {
         return null;
      }
      Map<String, String> params = new LinkedHashMap<>();
      Matcher matcher = PARAM.matcher(value.substring(SCHEME.length() + 1));
      int end = 0;
      while (matcher.find() && matcher.start() == end) {
         params.put(matcher.group(1), matcher.group(2));
         end = matcher.end();
      }
      return end == value.length() - SCHEME.length() - 1 ? params : null;
   }
}
