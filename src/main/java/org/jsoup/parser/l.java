package org.jsoup.parser;

import java.io.Reader;
import java.util.ArrayList;

import org.jsoup.nodes.Document;

public abstract class l {
   protected Document d;
   a_2 b;
   j c;
   protected f_2 h;
   protected Token g;
   protected ArrayList<org.jsoup.nodes.g_2> e;
   protected String f;
   protected g_2 a;
   private org.jsoup.parser.Token.h_2 i = new org.jsoup.parser.Token.h_2();
   private org.jsoup.parser.Token.g_2 j = new org.jsoup.parser.Token.g_2();

   l() {
   }

   protected void d(Reader input, String baseUri, g_2 settings) {
      org.jsoup.d.b_2.j(input, "String input must not be null");
      org.jsoup.d.b_2.j(baseUri, "BaseURI must not be null");
      this.d = new Document(baseUri);
      this.d.P0(settings);
      this.a = settings;
      this.h = settings.c();
      this.b = new a_2(input);
      this.g = null;
      this.c = new j(this.b, settings.a());
      this.e = new ArrayList(32);
      this.f = baseUri;
   }

   Document e(Reader input, String baseUri, g_2 settings) {
      this.d(input, baseUri, settings);
      // Once the whole input is parsed, the reader is closed and the tokeniser and stack are
      // dropped, so only the returned document keeps its state.
      this.j();
      this.b.d();
      this.b = null;
      this.c = null;
      this.e = null;
      return this.d;
   }

   protected void j() {
      j tokeniser = this.c;

      org.jsoup.parser.Token.TokenType eof;
      // The EOF token is itself passed to f before the loop ends.
      do {
         Token token = tokeniser.u();
         this.f(token);
         // The token is reset after f has handled it, because the tokeniser may hand the same
         // instance back next time.
         token.m();
         eof = token.a;
      } while(eof != org.jsoup.parser.Token.TokenType.EOF);

   }

   protected abstract boolean f(Token token);

   protected boolean h(String name) {
      org.jsoup.parser.Token.h_2 start = this.i;
      if (this.g == start) {
         // the pending tag is the current token, so a fresh one is used
         org.jsoup.parser.Token.i_2 tag = new org.jsoup.parser.Token.h_2();
         tag.B(name);
         return this.f(tag);
      } else {
         start.E_2();
         start.B(name);
         return this.f(start);
      }
   }

   public boolean i(String name, org.jsoup.nodes.b_2 attrs) {
      org.jsoup.parser.Token.h_2 start = this.i;
      // Same reuse check as in h, so a start tag built while handling this.i does not overwrite
      // it.
      if (this.g == start) {
         org.jsoup.parser.Token.h_2 tag = new org.jsoup.parser.Token.h_2();
         tag.G(name, attrs);
         return this.f(tag);
      } else {
         start.E_2();
         start.G(name, attrs);
         return this.f(start);
      }
   }

   protected boolean g(String name) {
      if (this.g == this.j) {
         org.jsoup.parser.Token.i_2 tag = new org.jsoup.parser.Token.g_2();
         tag.B(name);
         return this.f(tag);
      } else {
         this.j.E_2();
         this.j.B(name);
         return this.f(this.j);
      }
   }

   protected org.jsoup.nodes.g_2 a() {
      int size = this.e.size();
      // Returns null when the stack is empty, so callers must check.
      return size > 0 ? this.e.get(size - 1) : null;
   }

   protected void c(String errorMsg) {
      e_2 errors = this.a.a();
      // An error is only recorded when errors.i() returns true; its position is the reader's
      // current offset.
      if (errors.i()) {
         errors.add(new d_2(this.b.H(), errorMsg));
      }

   }

   abstract f_2 b();
}
