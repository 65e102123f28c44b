/*
 * Holds key texts and request templates for payments, voids and refunds. Each POS_ key's value is
 * its own text, and the templates interpolate these keys at compile time. The built text therefore
 * contains, for example, amount set to TOTAL_AMOUNT. The E_PAY_ templates are JSON documents; the
 * NBG_ and VIVA_ templates are URIs with a query string.
 */
package gr.dorbeno.sfa.activities.pos.model

object POSConstants {
    const val POS_PAYMENT_ID = "PAYMENT_ID"
    const val POS_NET_AMOUNT = "NET_AMOUNT"
    const val POS_VAT_AMOUNT = "VAT_AMOUNT"
    const val POS_TOTAL_AMOUNT = "TOTAL_AMOUNT"
    const val POS_PROVIDER = "PROVIDER"
    const val POS_TIMESTAMP = "TIMESTAMP"
    const val POS_TERMINAL = "TERMINAL"
    const val POS_VOID_ID = "VOID_ID"
    const val POS_REFUND_ID = "REFUND_ID"
    const val POS_AUTH_CODE = "AUTH_CODE"
    const val POS_BATCH_NO = "BATCH_NO"
    const val POS_ORDER_ID = "ORDER_ID"
    const val POS_PAY_TYPE = "PAY_TYPE"
    const val POS_SIG_DATA = "SDATA"
    const val POS_SIG = "SIG"
    const val POS_INSTALLMENTS = "INSTALLMENTS"
    const val POS_ISV_CLIENT_ID = "CLIENT_ID"
    const val POS_ISV_CLIENT_SECRET = "CLIENT_SECRET"
    const val POS_ISV_SOURCE_CODE = "SOURCE_CODE"
    const val RESULT = "pos_result"

    /**
     * Both fragments start with '&', so they form a valid query only when appended after an
     * existing parameter.
     */
    const val NBG_INSTALLMENTS = "&Instalments=${POS_INSTALLMENTS}"
    const val VIVA_INSTALLMENTS = "&withInstallments=true&preferredInstallments=${POS_INSTALLMENTS}"

    /**
     * In this raw string the backslashes stay in the text, so payload's value is a quoted string
     * holding escaped JSON, with line breaks and indentation kept. by lazy builds the text on
     * first read and reuses it afterwards.
     */
    val E_PAY_PAY: String by lazy {
        """{
              "payload" : "{
                 \"operation\":\"sale\",
                 \"data\":{
                    \"amount\":\"$POS_TOTAL_AMOUNT\",
                    \"tip\":\"0.00\",
                    \"order_reference\":\"$POS_ORDER_ID\",
                    \"payment_method_type\":\"$POS_PAY_TYPE\",
                    \"extras\":{
                       \"uid\":\"$POS_PAYMENT_ID\",
                       \"net_value\":\"$POS_NET_AMOUNT\",
                       \"vat_value\":\"$POS_VAT_AMOUNT\",
                       \"total_value\":\"$POS_TOTAL_AMOUNT\",
                       \"payment_amount\":\"$POS_TOTAL_AMOUNT\",
                       \"provider_id\":\"$POS_PROVIDER\",
                       \"time_stamp\":\"$POS_TIMESTAMP\",
                       \"signature\":\"$POS_SIG\",
                       \"tid\":\"$POS_TERMINAL\"
                    }
                 }
              }",
              "signature":""
              }"""
    }

    /**
     * Same outer shape as E_PAY_PAY, with only the VOID_ID key inside the inner data.
     */
    val E_PAY_VOID: String by lazy {
        """{
    "payload" : "{
          \"operation\":\"void\",
          \"data\":{
               \"transaction_id\":\"$POS_VOID_ID\"
          }
    }",
    "signature":""
    }"""
    }

    /**
     * Carries both the REFUND_ID key and the TOTAL_AMOUNT key.
     */
    val E_PAY_REFUND: String by lazy {
        """{
    "payload" : "{
        \"operation\":\"refund\",
        \"data\":{
            \"transaction_id\":\"$POS_REFUND_ID\",
            \"amount\":\"$POS_TOTAL_AMOUNT\"
        }
    }",
    "signature":""
    }"""
    }

    /**
     * Amount and signature are written as the literal texts TOTAL_AMOUNT and SIG rather than
     * through the constants. Changing those constants' values therefore does not update these two
     * spots.
     */
    const val NBG_PAY = "nbgpaytxn://request/v2?Amount=TOTAL_AMOUNT&appId=gr.dorbeno.sfa&callback=sfa://result&" +
            "uid=${POS_PAYMENT_ID}&providerName=SampleVendor&signature=SIG&mark=0&signatureTimestamp=${POS_TIMESTAMP}&" +
            "netAmount=${POS_NET_AMOUNT}&vatAmount=${POS_VAT_AMOUNT}&totalAmount=${POS_TOTAL_AMOUNT}&tid=${POS_TERMINAL}&TxnType=0&CurrencyCode=EUR"

    const val NBG_VOID = "nbgpaytxn://request/v2?OriginalIdentifier=${POS_VOID_ID}&uid=${POS_PAYMENT_ID}&" +
            "appId=gr.dorbeno.sfa&callback=sfa://result&TxnType=10"

    /**
     * Amount is again the literal text TOTAL_AMOUNT, while the batch number, auth code and payment
     * id come through the constants.
     */
    const val NBG_REFUND = "nbgpaytxn://request/v2?Amount=TOTAL_AMOUNT&batchNumber=${POS_BATCH_NO}&" +
            "authCode=${POS_AUTH_CODE}&uid=${POS_PAYMENT_ID}&appId=gr.dorbeno.sfa&callback=sfa://result&TxnType=1&CurrencyCode=EUR"

    /**
     * The POS_ISV_ keys, SDATA and SIG are interpolated here as their own texts; amount and
     * paymentMethod reuse TOTAL_AMOUNT and PAY_TYPE.
     */
    const val VIVA_PAY = "vivapayclient://pay/v1?appId=gr.dorbeno.sfa&action=sale&ISV_amount=0&" +
            "ISV_clientId=${POS_ISV_CLIENT_ID}&ISV_clientSecret=${POS_ISV_CLIENT_SECRET}&" +
            "ISV_currencyCode=978&ISV_sourceCode=${POS_ISV_SOURCE_CODE}&clientTransactionId=${POS_PAYMENT_ID}&amount=${POS_TOTAL_AMOUNT}&" +
            "show_receipt=true&show_transaction_result=true&show_rating=true&callback=sfa://viva_pay&" +
            "aadeProviderSignatureData=${POS_SIG_DATA}&aadeProviderSignature=${POS_SIG}&aadeProviderId=104&" +
            "paymentMethod=${POS_PAY_TYPE}"

    const val VIVA_VOID = "vivapayclient://pay/v1?appId=gr.dorbeno.sfa&action=cancel&${POS_VOID_ID}&callback=sfa://viva_void&" +
            "aadeProviderSignatureData=${POS_SIG_DATA}&aadeProviderSignature=${POS_SIG}&aadeProviderId=104"

    const val VIVA_REFUND = "vivapayclient://pay/v1?appId=gr.dorbeno.sfa&action=cancel&${POS_REFUND_ID}&callback=sfa://viva_refund&" +
            "aadeProviderSignatureData=${POS_SIG_DATA}&aadeProviderSignature=${POS_SIG}&aadeProviderId=104"
}
